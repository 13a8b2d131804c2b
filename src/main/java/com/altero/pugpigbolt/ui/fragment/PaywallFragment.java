/*
 * Paywall for a story, offering a single-issue store purchase, a store subscription and a
 * third-party sign-in link, plus cancel. onCreateView sets static text, masks the background when
 * not hosted by PaywallActivity, wires dismissal and calls bindView. bindView is rerun on every
 * auth change and every resume, so each section reflects the current auth state; every bind method
 * reads App.getAuth() and sets one section's text and visibility. closeActivity chooses between
 * PaywallActivity's own close and finishing the host.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentPaywallBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;

public class PaywallFragment extends Fragment {

    private FragmentPaywallBinding binding;
    /**
     * Null when built with the no-argument constructor; then the purchase button is hidden and the
     * subscribe button is not filtered by feed.
     */
    private Story story;

    public PaywallFragment() {
    }

    /**
     * The story is kept only in this field, not in the argument Bundle.
     */
    public PaywallFragment(Story story) {
        this.story = story;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_paywall, container, false);
        binding.setTheme(App.getTheme());
        binding.paywallPurchaseButton.setText(""); // Updated in bindView
        binding.paywallSubscribeButton.setText(StringUtils.getLocalisableString(R.string.paywall_subscribe));


        final String text = StringUtils.getLocalisableString(R.string.paywall_already_subscribed_third_party_login);
        // Links in the sign-in text are tagged as coming from "Paywall" for this story.
        final App.DeepLinkSource source = new App.DeepLinkSource("Paywall", story);

        final Context context = getContext();
        // Without a context the sign-in text stays as inflated.
        if (context != null) {
            binding.paywallAlreadySubscribed.setText(MarkdownLinkParser.spannedStringFromMarkdownString(
                    context,
                    source, text, MarkdownLinkParser.LinkBehaviour.app, App.getTheme().getPaywall_already_subscribed_linkColour()));
        }

        // Needed for the link spans in the sign-in text to respond to taps.
        binding.paywallAlreadySubscribed.setMovementMethod(LinkMovementMethod.getInstance());
        binding.paywallCancelButton.setText(StringUtils.getLocalisableString(R.string.paywall_cancel));

        if (!(getActivity() instanceof PaywallActivity)) {
            // Not hosted by PaywallActivity, so mask the content behind
            binding.paywallBackground.setBackgroundColor(
                    ResourcesCompat.getColor(getResources(), R.color.fullscreen_mask_color, null));
        }

        // Tapping the background closes without the dismissed event that cancel records first.
        binding.paywallBackground.setOnClickListener(v -> closeActivity());
        binding.paywallCancelButton.setOnClickListener(v -> {
            App.getAnalytics().trackPaywallDismissed(story);
            closeActivity();
        });

        bindView();

        // The listener is keyed by hashCode so onDestroy can remove the same registration.
        App.getAuth().addOnAuthChanged(hashCode(), auth -> {
            bindView();
        });

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Always re-check for updates when becoming visible again
        bindView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getAuth().removeOnAuthChanged(hashCode());
    }

    private void bindView() {
        bindIntro();
        bindMessage();
        bindAlreadySubscribed();
        bindPurchaseOptions();
        bindSubscriptionOptions();
    }

    private void bindIntro() {
        Auth auth = App.getAuth();
        // The upgrade introduction needs no active third-party subscription and an available
        // upgrade; a null auth gives the standard one.
        boolean isUpgradeAvailable = auth != null && (!auth.isThirdPartySubscriptionActive() && auth.isSubscriptionUpgradeAvailable());
        String intro = StringUtils.getLocalisableString(isUpgradeAvailable ? R.string.paywall_upgrade_introduction : R.string.paywall_introduction);
        binding.paywallIntroduction.setText(intro);
    }

    private void bindMessage() {
        Auth auth = App.getAuth();
        String message = null;

        if (auth != null) {
            // The upgrade message wins; an empty one falls back to the subscription message.
            message = TextUtils.isEmpty(auth.getPaywallUpgradeMessage()) ? auth.subscriptionMessage() : auth.getPaywallUpgradeMessage();
        }

        if (!TextUtils.isEmpty(message)) {
            binding.paywallMessage.setText(message);
            binding.paywallMessage.setVisibility(View.VISIBLE);
        } else {
            // Text is cleared as well as hidden because bindView reruns on auth changes.
            binding.paywallMessage.setText(null);
            binding.paywallMessage.setVisibility(View.GONE);
        }
    }

    private void bindAlreadySubscribed() {
        BoltTheme theme = App.getTheme();
        BoltTheme.FontStyle fontStyle = theme.getPaywall_already_subscribed_fontstyle();
        fontStyle.apply(binding.paywallAlreadySubscribed, 16);

        boolean visible = App.getAuth() != null && App.getAuth().isEligibleForThirdPartySignIn();
        binding.paywallAlreadySubscribed.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void bindSubscriptionOptions() {
        boolean visible = false;

        Auth auth = App.getAuth();
        if (auth != null && auth.isEligibleForStoreSubscriptionPurchase()) {
            visible = true;
        }

        if (visible) {
            // Default key, swapped for the upgrade key when an upgrade is available.
            String paywallActionKey = "paywall_action";
            if (auth.isSubscriptionUpgradeAvailable()) {
                paywallActionKey = "paywall_subscription_upgrade";
            }
            String subscriptionButtonTitle = StringUtils.getNamedLocalisableStringWithSubstitutions(paywallActionKey, App.getAuth().productPricingSubstitutions());
            BoltTheme theme = App.getTheme();
            BoltTheme.FontStyle fontStyle = theme.getPaywall_subscribe_button_fontstyle();
            binding.paywallSubscribeButton.setText(fontStyle.transform(subscriptionButtonTitle));
            fontStyle.apply(binding.paywallSubscribeButton, 14);

            // An empty title hides the button even when a store subscription is allowed.
            visible = !TextUtils.isEmpty(subscriptionButtonTitle);
        }

        // Hide subscribe button if the story's feed has no subscriptions

        if (visible) {
            FeedReference feed = null;

            if (story != null) {
                // Synchronous lookup; if no feed is found, visibility is left as it was.
                feed = App.getCatalogFeed().getFeedByFeedIdSynchronously(story.getFeedId());
            }

            if (feed != null) {
                visible = feed.hasSubscriptions();
            }
        }

        if (visible) {
            // Evaluated at bind time and captured by the listener.
            final boolean isPaywallActivity = getActivity() instanceof PaywallActivity;
            binding.paywallSubscribeButton.setOnClickListener(v -> {
                App.getAnalytics().trackSubscriptionClicked();
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(getActivity(), SubscribeActivity.class));
                }

                // Inside PaywallActivity the paywall closes after SubscribeActivity starts;
                // elsewhere the host stays underneath.
                if (isPaywallActivity) {
                    closeActivity();
                }
            });
        }

        binding.paywallSubscribeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void bindPurchaseOptions() {
        boolean visible = false;

        // Needs a story, an auth and an enabled store; a price is looked up only for a non-empty
        // product id, and both must be non-empty to show the button.
        if (story != null && App.getAuth() != null && App.getAuth().isStoreEnabled()) {
            String productId = App.getAuth().storeProductId(story.getFeedId());
            String price = TextUtils.isEmpty(productId) ? null : App.getAuth().storePrice(productId);

            if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(price)) {
                visible = true;
                BoltTheme theme = App.getTheme();
                BoltTheme.FontStyle fontStyle = theme.getPaywall_purchase_button_fontstyle();
                // The price is substituted into the paywall_purchase string before the font style
                // transforms it.
                binding.paywallPurchaseButton.setText(fontStyle.transform(StringUtils.getLocalisableString(R.string.paywall_purchase, price)));
                fontStyle.apply(binding.paywallPurchaseButton, 14);

                final boolean isPaywallActivity = getActivity() instanceof PaywallActivity;
                binding.paywallPurchaseButton.setOnClickListener(v -> {
                    App.getAnalytics().trackSinglePurchaseSelected(productId, story);
                    // The feed is fetched asynchronously before the purchase starts, and closing
                    // waits for that callback.
                    App.getCatalogFeed().getFeedByFeedId(story.getFeedId(), feed -> {
                        App.getAuth().storePurchase(getActivity(), feed);
                        if (isPaywallActivity) {
                            closeActivity();
                        }
                    });
                });
            }
        }

        binding.paywallPurchaseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * PaywallActivity closes through its own method; any other host is finished, and a detached
     * fragment does nothing.
     */
    private void closeActivity() {
        Activity activity = getActivity();

        if (activity != null) {
            if (!(activity instanceof PaywallActivity)) {
                activity.finish();
            } else {
                ((PaywallActivity) activity).closeActivity();
            }
        }
    }
}
