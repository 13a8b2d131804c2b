/*
 * Shows a dimmed overlay with a centred panel describing a document: a header with a message, a
 * scrollable area with title, authors, summary and an optional snapshot thumbnail, and a row of
 * action buttons (custom link, subscribe, log in, buy the single issue). initView builds every
 * child once from theme keys and leaves the overlay GONE. The setters feed in text, the document
 * and the snapshot, then request layout. onLayout runs layoutSubviews only when the view's size
 * changes, and layoutSubviews computes every frame by hand from the current size and the theme's
 * scaled margin. refreshButtons picks button visibility from the purchases manager, and layout
 * centres only the visible buttons.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PaywallView extends RelativeLayout
{
	private Label _titleLabel;
	private Label _authorsLabel;
	private Label _summaryLabel;
	
	private Document _document;
	
	private ImageView _snapshotView;
	private Bitmap _snapshot;
	
	private ScrollView _pageDescription;
	private RelativeLayout _paywallContainer;
	private Label _paywallMessage;
	private Label _paywallHeader;
	
	/**
	 * Subtracted from the parent's height in layoutSubviews to size this view; 0 means full parent
	 * height.
	 */
	private float _marginTop = 0;

	
	/**
	 * Buttons in creation order (custom if present, subscribe, login, buy single); layout places
	 * the visible ones left to right in this order.
	 */
	private ArrayList<Button> _buttons;
	private Button loginButton;
	private Button buyButton;
	private Button buySubButton;
	// rescaled to the display in initView
	private static float buttonW = 130;

	/**
	 * Size at the last full layout; onLayout compares against it so frames are recomputed only
	 * when the size changes.
	 */
	private final Size lastLayoutSize = new Size(0, 0);
	/**
	 * Scratch size reused on each onLayout call, so no new object is allocated per pass.
	 */
	private final Size tempLayoutSize = new Size(0, 0);
	
	/**
	 * Every constructor calls this once. Child frames are set to empty rects here and only get
	 * real sizes in layoutSubviews. buttonW is static, so each new instance rescales it for all
	 * instances.
	 */
	private void initView(){
		final PPTheme theme = PPTheme.currentTheme();
		buttonW = theme.scaleToDisplaySize(128);

		RelativeLayout paywallWrapper = new RelativeLayout(getContext());
		paywallWrapper.setBackgroundColor(theme.colorForKey("Paywall.BackgroundColor"));
		paywallWrapper.setLayoutParams(new RelativeLayout.LayoutParams((int) theme.scaleToDisplaySize(300), (int) theme.scaleToDisplaySize(300)));
		((RelativeLayout.LayoutParams) paywallWrapper.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

		this.addView(paywallWrapper);
		_paywallContainer = paywallWrapper;
		// header
		Label txt = new Label(getContext());
		ViewUtils.setViewFrame(txt, new Rect());
		txt.setBackgroundColor(theme.colorForKey("Paywall.Header.BackgroundColor"));
		txt.setTextColor(theme.colorForKey("Paywall.Header.TextColor", Color.GRAY));
		txt.setFont(theme.fontForKey("Paywall.Header.Font", 16));
		txt.setGravity(Gravity.CENTER);
		paywallWrapper.addView(txt);
		_paywallHeader = txt;
		
		// paywallMessage
		txt = new Label(getContext());
		ViewUtils.setViewFrame(txt, new Rect());
		txt.setTextColor(theme.colorForKey("Paywall.Message.TextColor", Color.GRAY));
		txt.setFont(theme.fontForKey("Paywall.Message.Font", 16));
		txt.setMaxLines(3);
		// The message text comes from a string resource rendered as HTML and is capped at three
		// lines.
		PPStringUtils.setHTML(R.string.pugpig_paywall_message, txt);
		txt.setGravity(Gravity.CENTER);
		paywallWrapper.addView(txt);
		_paywallMessage = txt;
		
		// pageDescription
		ScrollView scroll = new ScrollView(getContext());
		ViewUtils.setViewFrame(scroll, new Rect());

		int bkgColor = theme.colorForKey("Paywall.Description.BackgroundColor", Color.WHITE);
		scroll.setBackgroundColor(bkgColor);

		txt = new Label(getContext());
		ViewUtils.setViewFrame(txt, new Rect());
		txt.setTextColor(theme.colorForKey("Paywall.ArticleTitle.TextColor", Color.GRAY));
		txt.setFont(theme.fontForKey("Paywall.ArticleTitle.Font", 19));
		txt.setMaxLines(0);
		scroll.addView(txt);
		_titleLabel = txt;

		txt = new Label(getContext());
		ViewUtils.setViewFrame(txt, new Rect());
		txt.setMaxLines(0);
		txt.setTextColor(Color.GRAY);
		txt.setTextColor(theme.colorForKey("Paywall.Authors.TextColor", Color.GRAY));
		txt.setFont(theme.fontForKey("Paywall.Authors.Font", 16));
		scroll.addView(txt);
		_authorsLabel = txt;

		txt = new Label(getContext());
		ViewUtils.setViewFrame(txt, new Rect());
		txt.setTextColor(theme.colorForKey("Paywall.Summary.TextColor", Color.GRAY));
		txt.setFont(theme.fontForKey("Paywall.Summary.Font", 16));
		txt.setMaxLines(0);
		scroll.addView(txt);
		_summaryLabel = txt;

		ImageView imgV = new ImageView(getContext());
		ViewUtils.setViewFrame(imgV, new Rect());
		imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgV.setAdjustViewBounds(false);
		scroll.addView(imgV);
		_snapshotView = imgV;

		_buttons = new ArrayList<Button>();

		CharSequence btnText;
		Button btn;
		
		// The custom button is created only when its label resource is non-empty and its URL
		// string parses to a non-null URL. Otherwise it never exists and takes no slot in the
		// button row.
		btnText = PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_custom);
		final URL btnURL = URLUtils.URLWithString(PPStringUtils.get(R.string.pugpig_paywall_button_custom_url));
		if(btnText.length() != 0 && btnURL!=null) {
			// Buttons are 0.3 times as tall as they are wide, e.g. buttonW 128 gives 38.4.
			btn = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, buttonW*0.3f), bkgColor);
			btn.setText(btnText);
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					PPBrowserHelper.openURL(btnURL);
				}
			});
			
			paywallWrapper.addView(btn);
			_buttons.add(btn);
		}
		
		buySubButton = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, buttonW*0.3f), bkgColor);
		buySubButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_subscribe));
		buySubButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PPPurchasesManager.sharedManager().buySubscription();
			}
		});
		
		paywallWrapper.addView(buySubButton);
		_buttons.add(buySubButton);
		
		loginButton = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, buttonW * 0.3f), bkgColor);
		loginButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_login));
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((AppDelegate)Application.delegate()).showLoginModal();
			}
		});
		
		paywallWrapper.addView(loginButton);
		_buttons.add(loginButton);

		buyButton = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, buttonW * 0.3f), bkgColor);
		buyButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_buysingleissue));
		buyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads the document at click time, so it buys whatever setDocument stored last.
				PPDocumentUtils.purchase(document(), PPDocumentUtils.RequestedBy.User);
			}
		});
		
		paywallWrapper.addView(buyButton);
		_buttons.add(buyButton);
		
		// _document is still null here. setDocument does not call this, so callers must call
		// refreshButtons again once a document is set for the buy-button check to see it.
		refreshButtons();

		// The scroll view is added after the buttons, so it is the last child and is drawn above
		// them.
		paywallWrapper.addView(scroll);
		_pageDescription = scroll;

		// A translucent black fill that dims whatever lies behind the panel.
		this.setBackgroundColor(Color.parseColor("#BB000000"));
		this.setVisibility(View.GONE);
	}

	public PaywallView(Context context) {
		super(context);
		initView();
	}

	public PaywallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public PaywallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private Label authorsLabel(){
		return _authorsLabel;
	}
	
	private Document document(){
		return _document;
	}
	
	private ScrollView pageDescription(){
		return _pageDescription;
	}
	
	private RelativeLayout paywallContainer(){
		return _paywallContainer;
	}
	
	private Label paywallHeader(){
		return _paywallHeader;
	}
	
	private Label paywallMessage(){
		return _paywallMessage;
	}
	
	private ImageView snapshotView(){
		return _snapshotView;
	}
	
	private Label summaryLabel(){
		return _summaryLabel;
	}
	
	private Label titleLabel(){
		return _titleLabel;
	}

	/**
	 * Recomputes every child frame from the current size. It depends on initView having created
	 * all the children.
	 */
	public void layoutSubviews(){
		
		// A width of 0 means the view has not been measured yet, so the method reschedules itself
		// after 0.2 s. The method name is passed as a string, so it must match this method's name.
		if(this.getWidth()==0){
			Dispatch.performSelectorAfterDelay(this, "layoutSubviews", null, 0.2f);
			return;
		}
		
		// The cast assumes the parent gives FrameLayout params. The height becomes the parent's
		// height minus _marginTop, e.g. 1000 - 120 = 880.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
		if (lp != null) {
			lp.height = ((View) this.getParent()).getHeight() - (int) _marginTop;

			this.setLayoutParams(lp);
		}

		PPTheme theme = PPTheme.currentTheme();
		int orientation = PPViewUtils.orientationForSize(new Size(this.getWidth(), this.getHeight()));
		float margin = theme.scaleToDisplaySize(20);
		Rect wrapperRect = new Rect();

		wrapperRect.origin = new Point(0, 0);
		Point wrapperCenter = new Point(this.getWidth() / 2.0f, this.getHeight() / 2.0f);
		// In landscape the panel takes up to 75% of the width and 50% of the height, capped at 25
		// and 30 margins. In portrait it takes 55% and 75%, capped at 30 and 25 margins, and is
		// moved down by half the toolbar height. Example, portrait 1080x1920 with margin 20:
		// min(594, 600) by min(1440, 500) = 594x500.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			wrapperRect.size = new Size(Math.min(this.getWidth() * 0.75f, 25 * margin),
					Math.min(this.getHeight() * 0.5f, 30 * margin));
		} else {
			wrapperRect.size = new Size(Math.min(this.getWidth() * 0.55f, 30 * margin),
					Math.min(this.getHeight() * 0.75f, 25 * margin));

			wrapperCenter.y += PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height) / 2.0f;
		}

		ViewUtils.setViewFrame(this.paywallContainer(), wrapperRect);

		PPViewUtils.setCenter(this.paywallContainer(), wrapperCenter);

		// The header spans the panel width and is three margins tall. The message is then sized
		// within that box and centred in it.
		Size headerSize = new Size(wrapperRect.size.width, 3 * margin);
		ViewUtils.setViewFrame(this.paywallHeader(), new Rect(0, 0, headerSize.width, headerSize.height));

		Rect messageRect = new Rect(0, 0, 0, 0);
		Size messageSize = PPStringUtils.stringSizeWithFont(paywallMessage().getText(), paywallMessage().getFont(),
				headerSize);
		messageRect.size = messageSize;
		messageRect.origin.x = headerSize.width * 0.5f - messageSize.width * 0.5f;
		messageRect.origin.y = headerSize.height * 0.5f - messageSize.height * 0.5f;

		ViewUtils.setViewFrame(paywallMessage(), messageRect);

		// The description sits below the header and is six margins shorter than the panel: three
		// for the header and three for the button row at the bottom.
		Size pageDescriptionSize = new Size(wrapperRect.size.width, wrapperRect.size.height - 6 * margin);

		ViewUtils.setViewFrame(this.pageDescription(), new Rect(0, headerSize.height, pageDescriptionSize.width, pageDescriptionSize.height));

		// Returns the description to the top on every layout.
		pageDescription().scrollTo(0, 0);

		Rect thumbUnionRect = new Rect();
		Rect thumbRect = new Rect();

		if (snapshotView() != null) {

			if (snapshotView().getDrawable() == null) {
				snapshotView().setImageBitmap(BitmapFactory.decodeResource(getResources(), orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.paywall_snapshot_landscape : R.drawable.paywall_snapshot_portrait));
			}

			// The thumbnail is a square 40% of the container's width, placed a margin in from the
			// top right. It is zero-sized when no snapshot has been set.
			int side = (int) (this.paywallContainer().getWidth() * 0.4f);
			thumbRect.size = _snapshot == null ? new Size(0, 0) : new Size(side, side);
			thumbRect.origin = new Point(pageDescriptionSize.width - margin - thumbRect.size.width, margin);

			ViewUtils.setViewFrame(snapshotView(), thumbRect);

			thumbUnionRect = PPViewUtils.rectUnion(thumbUnionRect, thumbRect);
		}

		float textW;
		float textH;

		// Text width is the description width minus two margins, minus thumbnail width plus one
		// margin when there is a thumbnail. Example: 594 - 40 - (237 + 20) = 297. A description
		// width of 0 falls back to 600. The height bound is 100 title lines.
		textW = (float) ((thumbRect.size.width != 0) ? (thumbRect.size.width + margin) : 0);
		textW = (float) ((pageDescriptionSize.width != 0) ? pageDescriptionSize.width : 600) - 2 * margin - textW;
		textH = (float) 100 * (float) titleLabel().getLineHeight();

		if (textW < 0)
			textW = 0;
		if (textH < 0)
			textH = 0;

		Rect titleLabelRect = new Rect();

		titleLabelRect.origin = new Point(margin, margin);
		titleLabelRect.size = PPStringUtils.stringSizeWithFont(titleLabel().getText(), titleLabel().getFont(),
				new Size(textW, textH));
		ViewUtils.setViewFrame(this.titleLabel(), titleLabelRect);
		
		titleLabel().forceLayout();
		titleLabel().invalidate();

		Rect textUnionRect = PPViewUtils.rectUnion(thumbUnionRect, titleLabelRect);
		Rect authorsRect = new Rect();

		// Empty authors are not laid out, so authorsRect keeps its default and the summary's max()
		// below falls back to the title's bottom.
		if (authorsLabel().getText().length() > 0) {
			authorsRect.origin = new Point(margin, titleLabelRect.origin.y + titleLabelRect.size.height + 0.5f * margin);
			authorsRect.size = PPStringUtils.stringSizeWithLabel(authorsLabel(), new Size(textW, textH));

			ViewUtils.setViewFrame(authorsLabel(), authorsRect);
			authorsLabel().forceLayout();
			authorsLabel().invalidate();

			textUnionRect = PPViewUtils.rectUnion(textUnionRect, authorsRect);
		}

		Rect summaryLabelRect = new Rect();
		// The summary starts half a margin below whichever of the title or authors ends lower.
		summaryLabelRect.origin = new Point(margin, 0.5f * margin + Math.max(authorsRect.origin.y + authorsRect.size.height, titleLabelRect.origin.y + titleLabelRect.size.height));
		summaryLabelRect.size = PPStringUtils.stringSizeWithFont(summaryLabel().getText(), summaryLabel().getFont(),
				new Size(textW, textH));
		ViewUtils.setViewFrame(this.summaryLabel(), summaryLabelRect);

		// The union of thumbnail, title, authors and summary, plus a bottom margin, becomes the
		// scrollable content size.
		Rect contentRect = PPViewUtils.rectUnion(textUnionRect, summaryLabelRect);
		
		contentRect.size.height += margin;
		
		pageDescription().setContentSize(contentRect.size);
		
		// Only visible buttons count, so hidden ones leave no gap in the row.
		int actionButtonsPerRow = 0;
		for (Button b : _buttons) {
			if(b.getVisibility()==View.VISIBLE)
				actionButtonsPerRow++;
		}
		
		float buttonsY = wrapperRect.size.height - 2.5f * margin;
		// Centres n buttons with half-margin gaps: x = (W - n*buttonW - (n-1)*m/2)/2. Example: W
		// 594, n 3, buttonW 128, m 20 gives (594 - 384 - 20)/2 = 95. With n = 0 the result is
		// positive and the loop below places nothing.
		float buttonsX = 0.5f * (wrapperRect.size.width - actionButtonsPerRow*buttonW - (actionButtonsPerRow-1)*margin * 0.5f);
		float dy = buttonW;
		// If the row is too wide, it starts half a margin in and each button's width shrinks to
		// floor((W - (n+1)*m/2)/n). dy is used as the button width and horizontal step.
		if (buttonsX < 0) {
			buttonsX = margin * 0.5f;
			dy = (float) Math.floor(
					(wrapperRect.size.width - (actionButtonsPerRow + 1) * margin * 0.5f) / actionButtonsPerRow);
		}
		
		for (Button b : _buttons) {
			if(b.getVisibility()==View.VISIBLE){
				ViewUtils.setViewFrame(b, new Rect(buttonsX, buttonsY, dy, buttonW * 0.3f));
				b.invalidate();
				
				buttonsX += dy + margin * 0.5f;
			}
		}

		_pageDescription.contentView().invalidate();
		_pageDescription.contentView().forceLayout();

	}

	/**
	 * layoutSubviews itself calls setLayoutParams, which requests another layout. The size check
	 * keeps those follow-up passes from redoing the whole computation.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		tempLayoutSize.width = getWidth();
		tempLayoutSize.height = getHeight();
		
		if(!lastLayoutSize.equals(tempLayoutSize)){
			layoutSubviews();
			lastLayoutSize.width = tempLayoutSize.width;
			lastLayoutSize.height = tempLayoutSize.height;
		}
	}

	/**
	 * Each of the three purchase buttons shows only when its label is non-empty and the purchases
	 * manager allows that action. The custom link button is never hidden here.
	 */
	public void refreshButtons() {
		buyButton.setVisibility(buyButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canBuySingleDocument(_document) ? View.VISIBLE : View.GONE);
		loginButton.setVisibility(loginButton.getText().length()>0 && PPPurchasesManager.sharedManager().canLogin() ? View.VISIBLE : View.GONE);
		buySubButton.setVisibility(buySubButton.getText().length()>0 && PPPurchasesManager.sharedManager().canBuySubscription() ? View.VISIBLE : View.GONE);

		requestLayout();
	}

	public void setAuthors(String authors) {
		authorsLabel().setText(authors);
		// Null or empty authors hide the label so it takes no space.
		authorsLabel().setVisibility((authors!=null && authors.length()!=0) ? View.VISIBLE : View.GONE);
		
		requestLayout();
	}

	/**
	 * A null document is ignored and the previous one kept. When the manager returns a non-empty
	 * local price, it replaces the buy button's label. Button visibility is not refreshed here.
	 */
	public void setDocument(Document document) {
		if (buyButton != null && document != null) {
			_document = document;
			String localPrice = PPPurchasesManager.sharedManager().priceStringForDocument(document);
			if (localPrice != null && localPrice.length() > 0) {
				buyButton.setText(localPrice);
			}
		}
	}

	public void setFormattedIntentInfo(String[] strings) {
		// do nothing
	}

	public void setMarginTop(float marginTop) {
		_marginTop = marginTop;
	}

	public void setSnapshot(Bitmap bmp) {
		_snapshot = bmp;
		// A zero-area bitmap is stored but not put into the view. Visibility, and the thumbnail
		// size in layout, depend only on whether the bitmap is non-null.
		if(bmp!=null && bmp.getWidth() * bmp.getHeight() > 0){
			snapshotView().setImageBitmap(_snapshot);
		}

		snapshotView().setVisibility(_snapshot == null ? View.GONE : View.VISIBLE);
	}

	public void setSummary(String string) {
		summaryLabel().setText(string);
		requestLayout();
	}

	public void setTitle(String title) {
		titleLabel().setText(title);
		requestLayout();
	}

	/**
	 * The web view accepts interaction only while this overlay is GONE. While the overlay is
	 * VISIBLE, the web view is also scrolled back to its top.
	 */
	public void setWebViewUserInteraction(PagedDocControl control) {
		if (control != null && control.mainWebView != null) {
			control.mainWebView.setUserInteractionEnabled(getVisibility() == View.GONE);

			if (getVisibility() == View.VISIBLE)
				control.mainWebView.scrollTo(0, 0);
		}

	}

	
}
