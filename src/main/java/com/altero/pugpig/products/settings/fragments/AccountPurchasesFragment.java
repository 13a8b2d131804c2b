/*
 * Builds a settings section showing the store subscription message and, when the purchases manager
 * allows it, a subscribe block with a title, copy, button and footnote. init inflates the layout,
 * fills and themes each view from localized strings, then calls updateViewForAuthState to set
 * visibilities. While the fragment is started, it is registered with NotificationCenter for
 * "KGAuthChangeNotification", naming updateViewForAuthState as the handler. The view fields are
 * shared state that init must set before any update reads them.
 */
package com.altero.pugpig.products.settings.fragments;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

public class AccountPurchasesFragment extends BaseFragment {
    final PPTheme theme = PPTheme.currentTheme();
    TextView purchasesTitle, purchasesCopy, buyTitle, buyCopy, buyFootnote;
    Button buyButton;

    private void onAuthChanged(Notification notification)
    {
        this.updateViewForAuthState();
    }

    private void updateViewForAuthState()
    {
        // The copy is fetched from the purchases manager on every update, while the other texts
        // are fixed once in init. Visibility below depends on whether each text is empty, so an
        // empty store message hides both the copy and the purchases title, even when the title
        // holds "Your Purchases".
        purchasesCopy.setText(PPPurchasesManager.sharedManager().storeSubscriptionMessage());
        purchasesTitle.setVisibility(!TextUtils.isEmpty(purchasesTitle.getText()) && !TextUtils.isEmpty(purchasesCopy.getText()) ? View.VISIBLE : View.GONE);
        purchasesCopy.setVisibility(!TextUtils.isEmpty(purchasesCopy.getText()) ? View.VISIBLE : View.GONE);

        // Each buy view needs both the permission and its own non-empty text. For example, with
        // canBuySubscription true but no localized footnote, the footnote stays GONE while the
        // title, copy and button show.
        boolean canBuySubscription = PPPurchasesManager.sharedManager().canBuySubscription();
        buyTitle.setVisibility(canBuySubscription && !TextUtils.isEmpty(buyTitle.getText()) ? View.VISIBLE : View.GONE);
        buyCopy.setVisibility(canBuySubscription && !TextUtils.isEmpty(buyCopy.getText()) ? View.VISIBLE : View.GONE);
        buyButton.setVisibility(canBuySubscription && !TextUtils.isEmpty(buyButton.getText()) ? View.VISIBLE : View.GONE);
        buyFootnote.setVisibility(canBuySubscription && !TextUtils.isEmpty(buyFootnote.getText()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container)
    {
        // Every field is looked up here before updateViewForAuthState runs at the end of init,
        // because that method reads all of them.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.account_inapp_purchases, container, false);
        purchasesTitle = (TextView) root.findViewById(R.id.settings_purchases_title);
        purchasesCopy = (TextView) root.findViewById(R.id.settings_purchases_copy);
        buyTitle = (TextView) root.findViewById(R.id.settings_buy_title);
        buyCopy = (TextView) root.findViewById(R.id.pugpig_copy_settings_subscribe);
        buyButton = (Button) root.findViewById(R.id.settings_buy_button);
        buyFootnote = (TextView) root.findViewById(R.id.pugpig_copy_settings_subscribe_footnote);

        // One background color is passed to each styling call that accepts it.
        int backgroundColor = theme.colorForKey("Settings.BackgroundColor");

        String purchasesTitleString = StringUtils.getLocalizedString("pugpig_title_settings_purchases", "Your Purchases");
        if (!TextUtils.isEmpty(purchasesTitleString)) {
            purchasesTitle.setText(purchasesTitleString);
            theme.styleTextViewWithName(purchasesTitle, "Settings.Title", 16.0F, backgroundColor);
        }
        theme.styleTextViewWithName(purchasesCopy, "Settings", 16.0F, backgroundColor);

        String buyTitleString = StringUtils.getLocalizedString("pugpig_title_settings_subscribe", "Subscriptions");
        if (!TextUtils.isEmpty(buyTitleString)) {
            PPStringUtils.setHTML(buyTitle, buyTitleString);
            theme.styleTextViewWithName(buyTitle, "Settings.Title", 16.0F, backgroundColor);
        }
        String buyCopyString = StringUtils.getLocalizedString("pugpig_copy_settings_subscribe", "You can purchase an autorenewable subscription directly from the store. This will give you access to all past content as well as every new issue.");
        if (!TextUtils.isEmpty(buyCopyString)) {
            PPStringUtils.setHTML(buyCopy, buyCopyString);
            theme.styleTextViewWithName(buyCopy, "Settings");
        }
        // The click listener is attached only when the button has text. Otherwise the button never
        // gets text, so updateViewForAuthState keeps it hidden.
        String buyButtonCopy = StringUtils.getLocalizedString("pugpig_button_settings_subscribe", "Subscribe");
        if (!TextUtils.isEmpty(buyButtonCopy)) {
            PPStringUtils.setHTML(buyButton, buyButtonCopy);
            theme.styleButtonWithName(buyButton, "Settings.SubscribeButton", backgroundColor);
            buyButton.setOnClickListener(v -> PPPurchasesManager.sharedManager().buySubscription());
        }
        // The default is empty, so the footnote appears only when a localization supplies text.
        String buyFootnoteString = StringUtils.getLocalizedString("pugpig_copy_settings_subscribe_footnote", "");
        if (!TextUtils.isEmpty(buyFootnoteString)) {
            buyFootnote.setText(buyFootnoteString);
            theme.styleTextViewWithName(buyFootnote, "Settings");
        }

        this.updateViewForAuthState();
        return root;
    }

    @Override public void onStart()
    {
        super.onStart();

        // The observer is added here and removed in onStop, so auth changes update the views only
        // while the fragment is started.
        NotificationCenter.addObserver(this, "updateViewForAuthState", "KGAuthChangeNotification", null);
    }

    @Override public void onStop()
    {
        super.onStop();

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }
}
