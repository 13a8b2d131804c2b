/*
 * Shows a list of documents as a grid of cover views inside a scroll view. The grid scrolls
 * vertically or horizontally, as the theme sets, and can hold a hero promo, promo slots and a
 * promo carousel banner. Documents handed to setDocuments go to a DocumentPickerSource, which
 * calls back here as it does its work. documentPickerSourceDidAddControlsForDocument decorates
 * each view, and documentPickerSourceDidRefreshDocument sizes each view in index order. After the
 * last view, placeViews packs covers and promos into the grid, resizeContent sets the scroll
 * extent and the stored scroll offset is restored. Document state and download progress changes
 * arrive through observeValueForKeyPath, and taps are sent to registered targets through the
 * EventManager.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Acts as the scroll view's delegate and the document source's delegate, so scrolling and
 * per-document rendering both call back into this class.
 */
public class PPDocumentPicker extends RelativeLayout
	implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control
{
	/**
	 * Sent by coverTapped when the tapped view is a TextView, which includes the buy button. A tap
	 * on the cover container sends event 2 instead.
	 */
	public static final int UIControlEventPrimaryActionTriggered = 1024;

	/**
	 * Static, so every picker instance shares it. refresh and restorePosition write it, and
	 * resetScrollPosition reads it once the last document view is refreshed.
	 */
	private static Point _storedLocation = new Point(0, 0);

	private String _blankErrorMessage;
	/**
	 * Holds the document list and the parallel list of their views. It drives the add, refresh,
	 * render and remove callbacks below.
	 */
	private DocumentPickerSource _controlsManager;
	/**
	 * Set only for the length of placeViews and cleared at its end. findLocationForA and the promo
	 * sizing helpers read it, so they must not run outside that pass.
	 */
	private Region _coversRegion;
	private DocumentPickerDelegate _delegate;
	/**
	 * Rebuilt on each refresh pass: index 0 starts a new list and later indices append. It relies
	 * on the source refreshing documents in order.
	 */
	private ArrayList<View> _documentViews;
	private boolean _fullSizeCovers;
	/**
	 * Grid cell size taken from the last cover view by updateGridDimsWithView. "Fixt" runs across
	 * the scroll axis and "flex" runs along it; placeViews resets both to 0.
	 */
	private float _gridFixtDim;
	private float _gridFlexDim;
	private PromoSlot _heroPromo;
	private float _heroWidth;
	/**
	 * Indexed by document state, and also by the fixed index 3 in createProgressBar and 7 in
	 * statusForDocument. The order built in initControl must therefore not change.
	 */
	private ArrayList<String> _labelTitles;
	/**
	 * Either the loading spinner or the empty-list message, whichever refreshNoDocuments added
	 * last. It is removed when a document view is added.
	 */
	private View _noDocsView;
	/**
	 * Total padding across the scroll axis, split half on each side. onLayout recomputes it from
	 * the theme in vertical mode.
	 */
	private int contentInset = 100;
	/**
	 * Size at the last handled layout. onLayout compares tempLayoutSize against it so it re-lays
	 * out only when the size really changes, without allocating a new Size each pass.
	 */
	private final Size lastLayoutSize = new Size(0,0);
	private final Size tempLayoutSize = new Size(0,0);
	/**
	 * Holds the target/action registrations behind addActionForControlEvents and
	 * sendActionsForControlEvents.
	 */
	private final EventManager em = new EventManager(this);
	public boolean showHero;
	private PromoCarousel _promoCarousel;
	private ArrayList<PromoSlot> _promoSlots;
	private Region _promosRegion;
	private PPDocumentPickerScrollDirections _scrollDirection;
	private ScrollView _scrollView;
	private ImageView _selectedCover;
	private Document _selectedDocument;
	private boolean _showCoverButtons;

	/**
	 * Must be set before documents are added, because the long-click listener is attached only
	 * when this is non-null at add time.
	 */
	private RunnableWith<Document> coverLongClick = null;

	public PPDocumentPicker( Context context )
	{
		super( context );
		initControl();
	}

	public PPDocumentPicker( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		initControl();
	}

	public PPDocumentPicker( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		initControl();
	}

	/**
	 * Cancels any pending refresh before scheduling a new one 0.2 seconds later, so a burst of
	 * auth notifications collapses into a single refresh.
	 */
	private void authChangeNotification()
	{
		Dispatch.cancelPreviousPerformRequestsWithSelector( this, "refresh", null );
		Dispatch.performSelectorAfterDelay( this, "refresh", null, 0.2f );
	}

	/**
	 * The source keeps views and documents as parallel lists, so the view at the matching index is
	 * returned. Documents are compared by identity; the result is null when there are no views or
	 * no match.
	 */
	private View controlsManagerViewForDocument( Document document )
	{
		ArrayList<View> views = _controlsManager.views();
		ArrayList documents = _controlsManager.documents();
		if ( views != null )
		{
			for ( int i = 0; i < documents.size(); ++i )
				if ( document == documents.get( i ) )
					return views.get( i );
		}
		return null;
	}

	/**
	 * Looks up the document behind the long-pressed cover container and hands it to the registered
	 * callback. Returning true consumes the long press.
	 */
	private boolean coverLongClick( Object sender )
	{
		coverLongClick.run( _controlsManager.documentForView((View)sender));
		return true;
	}

	/**
	 * Selects the document first so targets can read selectedDocument. A TextView sender sends the
	 * primary-action event; otherwise the cover image tagged 2 is recorded as the selected cover
	 * and event 2 is sent.
	 */
	private void coverTapped( View sender )
	{
		setSelectedDocument( _controlsManager.documentForView( sender ) );
		if ( sender instanceof TextView )
			sendActionsForControlEvents( UIControlEventPrimaryActionTriggered );
		else
		{
			_selectedCover = (ImageView)sender.findViewWithTag( 2 );
			sendActionsForControlEvents( 2 );
		}
	}

	private Region coversRegion() { return _coversRegion; }

	/**
	 * The progress view gets tag 9, which formatView, updatePrimaryButton and the observers look
	 * up later. Its 100×100 frame is only a start: formatPrice or updatePrimaryButton moves it
	 * over the price label or button.
	 */
	private void createProgressBar( View view, ViewGroup container, Font statusFont )
	{
		// remove any progress view that already exists
		PPViewUtils.removeFromSuperView( view.findViewWithTag( 5 ) );

		// create new progress view
		PPProgressView progressView = new PPProgressView( getContext() );
		progressView.setTag( 9 );
		progressView.setFont( statusFont );
		progressView.setText( _labelTitles.get( 3 ) );
		progressView.setGravity( Gravity.CENTER );

		// add it to the container
		ViewUtils.addSubview( container, progressView, new Rect( 0, 0, 100, 100 ) );
		progressView.setVisibility( View.GONE );
	}

	private ArrayList<View> documentViews() { return _documentViews; }

	/**
	 * Starts at the slot given by fRef/vRef and steps down the current line by one cell plus
	 * gutter until the rect clears every promo. When a step would overflow the cross-axis space,
	 * it wraps to the start of the next line. Both refs are left at the chosen slot so the caller
	 * can continue from there.
	 */
	private Rect findLocationForA( FloatRef fRef, FloatRef vRef, float width, float height )
	{
		PPTheme theme = PPTheme.currentTheme();
		Rect rect = new Rect( fRef.value, vRef.value, width, height );
		Rect realigned;
		for ( ; ; )
		{
			realigned = realignedRectWithRect( rect );
			if ( !promosRegion().intersectsWithRect( realigned ) )
				break;
			vRef.value += gridFixtDim() + theme.gridGutter();
			if ( vRef.value + gridFixtDim() > maxFixtDim() )
			{
				vRef.value = 0;
				fRef.value += gridFlexDim() + theme.gridGutter();
			}
			rect = new Rect( fRef.value, vRef.value, width, height );
		}

		// At the start of a line the flex origin is pulled back to just past the promos, then
		// pushed past any earlier covers and the outer gutter. Example: fRef 500, promos ending at
		// 300, covers at 320, gutter 10 gives min(500,310)=310, then max(310,330)=330.
		float gutter = theme.gridGutter();
		if ( vRef.value == 0 )
		{
			if ( scrollDirection() == PPDocumentPickerScrollDirections.Horizontal )
			{
				fRef.value = Math.min( fRef.value, promosRegion().getMaxX() + gutter );
				fRef.value = Math.max( fRef.value, coversRegion().getMaxX() + gutter );
				fRef.value = Math.max( fRef.value, theme.outerGutter() );
				realigned.origin.x = fRef.value;
			}
			else
			{
				fRef.value = Math.min( fRef.value, promosRegion().getMaxY() + gutter );
				fRef.value = Math.max( fRef.value, coversRegion().getMaxY() + gutter );
				fRef.value = Math.max( fRef.value, theme.outerGutter() );
				realigned.origin.y = fRef.value;
			}
		}
		return realigned;
	}

	/**
	 * A span of n cells gives n cells plus n−1 gutters; a span of 0 takes the whole cross-axis
	 * space. Example: span 2, cell 200, gutter 10 gives 410. The result is capped at maxFixtDim
	 * and truncated to int.
	 */
	private int fixtDimForPromo( final PromoSlot promoSlot )
	{
		PPTheme theme = PPTheme.currentTheme();
		float dim;
		int spanDim =
			scrollDirection() == PPDocumentPickerScrollDirections.Horizontal
				? promoSlot.layoutHeight()
				: promoSlot.layoutWidth();
		if ( spanDim == 0 )
			dim = maxFixtDim();
		else
			dim = spanDim * gridFixtDim() + (spanDim-1) * theme.gridGutter();
		return (int)(dim > maxFixtDim() ? maxFixtDim() : dim);
	}

	/**
	 * With a span of 0 the length along the scroll axis comes from the promo's own aspect for the
	 * given fixtDim. Otherwise it is n cells plus n−1 gutters.
	 */
	private int flexDimForPromo( final PromoSlot promoSlot, float fixtDim )
	{
		PPTheme theme = PPTheme.currentTheme();
		PPDocumentPickerScrollDirections dirs = scrollDirection();
		PPDocumentPickerScrollDirections horizontal = PPDocumentPickerScrollDirections.Horizontal;
		int spanDim = (dirs == horizontal) ? promoSlot.layoutWidth() : promoSlot.layoutHeight();
		float flexDim;
		if ( spanDim == 0 )
			if (scrollDirection() == horizontal )
				flexDim = promoSlot.promoWidthForHeight( fixtDim );
			else
				flexDim = promoSlot.promoHeightForWidth( fixtDim );
		else
			flexDim = spanDim * gridFlexDim() + (spanDim-1) * theme.gridGutter();
		return (int)flexDim;
	}

	/**
	 * The hero takes the full available height (less the carousel when it is shown) in horizontal
	 * mode, or the full available width in vertical mode. formatView is called with horizontalDir
	 * 1, which selects the hero sizing and hero status colours.
	 */
	private void formatHeroView( final View view )
	{
		float dim;
		if ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal )
		{
			int offset = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
			dim = availableHeight() - offset;
		}
		else
			dim = availableWidth();
		formatView( view, dim, 1 );
		// Posted so the button and container widths read below come from a finished layout pass
		// rather than from zero sizes.
		if ( _showCoverButtons && showHero )
			view.post( new Runnable()
			{
				@Override
				public void run()
				{
					PPTheme theme = PPTheme.currentTheme();

					boolean showSubscribeButton;
					View coverContainerView = view.findViewWithTag( 1 );
					View buyButton = view.findViewWithTag( 10 );
					View subscribeButton = view.findViewWithTag( 11 );
					if ( coverContainerView != null && buyButton != null && subscribeButton != null )
					{
						showSubscribeButton =
							_scrollDirection == PPDocumentPickerScrollDirections.Vertical &&
								PPPurchasesManager.sharedManager().canBuySubscription();
						subscribeButton.setVisibility(
							showSubscribeButton ? View.VISIBLE : View.GONE );
						// With both buttons shown, each gets half the container width less 16dp,
						// but never more than the buy button's width. Example: container 400px and
						// 16dp = 32px gives 184px each. The subscribe button is aligned to the
						// container's right edge and the buy button to its left.
						int width = Math.min((int)buyButton.getWidth(),
							showSubscribeButton
								? (int)((coverContainerView.getWidth() - theme.scaleToDisplayDensity( 16 ))/2.0f)
								: (int)coverContainerView.getWidth());
						if ( showSubscribeButton )
						{
							// reposition the buttons
							int x = coverContainerView.getRight() - width;
							PPViewUtils.setViewFrame( subscribeButton, new Rect(
								x,
								buyButton.getTop(),
								width,
								buyButton.getHeight()) );
							PPViewUtils.setViewFrame( buyButton, new Rect(
								coverContainerView.getLeft(),
								buyButton.getTop(),
								width,
								buyButton.getHeight()) );
						}
					}
				}
			} );
	}

	/**
	 * Places the price label, with the progress view on the same frame, at the bottom-right of the
	 * cover. The frame width is the text width plus two insets of padding.
	 */
	private void formatPrice( Label priceLabel, PPProgressView progressBar, float containerWidth, float containerHeight )
	{
		PPTheme theme = PPTheme.currentTheme();
		float margin = 10;
		float inset = theme.scaleToDisplaySize( margin );
		float padding = inset * 2;

		// Measuring a short sample with no size limit gives one line's height. That height then
		// caps the price text to a single line no wider than the container less three insets.
		Size heightSize = PPStringUtils.stringSizeWithLabel("jP", priceLabel, new Size( Float.MAX_VALUE, Float.MAX_VALUE));
		Size maxSize = new Size( containerWidth - padding * 3/2, heightSize.height );
		Size stringSize = PPStringUtils.stringSizeWithLabel( priceLabel.getText(), priceLabel, maxSize );
		// The label is right-aligned with a one-pixel overhang. Its top sits 1.5 label heights
		// above the container's bottom edge.
		float x = containerWidth - (stringSize.width + padding) + 1;
		float y = containerHeight - (stringSize.height + inset) * 1.5f;
		Rect rect = new Rect(x, y, stringSize.width + padding, stringSize.height + inset);
		ViewUtils.setViewFrame( priceLabel, rect );
		ViewUtils.setViewFrame( progressBar, rect );
	}

	/**
	 * horizontalDir is 1 from formatHeroView and 2 from the one-argument overload. dimension is
	 * the cross-axis space available. The cover keeps a 3:4 width-to-height ratio, with room below
	 * it for the edition label and, if enabled, the buy button.
	 */
	private float formatView( final View view, float dimension, int horizontalDir )
	{
		PPTheme theme = PPTheme.currentTheme();
		View coverContainerView = view.findViewWithTag( 1 );
		ImageView coverImageView = (ImageView)coverContainerView.findViewWithTag( 2 );
		View placeholderView = view.findViewWithTag( 6 );
		Label editionLabel = (Label)view.findViewWithTag( 3 );
		PPProgressView progressView = (PPProgressView)view.findViewWithTag( 9 );
		float x = 0;
		int labelHeight = (int)theme.documentNameLabelHeight();
		int buttonTop = PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_gap);
		int interval = _showCoverButtons ? buttonTop : 0;
		int buttonHeight = _showCoverButtons ? PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_height) : 0;
		// Space below the cover for a gap and the edition label, plus a second gap and the button
		// height when buttons are shown.
		int offsetHeight = buttonTop + labelHeight + interval + buttonHeight;
		int pixel = (int)theme.scaleToDisplayDensity(1);
		float newWidth, newHeight;
		// In horizontal mode the height is fixed by the available space and the width follows.
		// Example: dimension 600 and offset 100 give a 500-high, 375-wide cover.
		if ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal )
		{
			newHeight = dimension - offsetHeight;
			newWidth = newHeight * 0.75f;
		}
		else
		{
			// The hero uses the theme's width fraction; other covers are capped at
			// cover_width_limit. Example: dimension 300 and limit 250 give width 250, height 333.3
			// and x 25 to centre it. dimension then becomes the whole view height.
			if ( horizontalDir == 1 )
				newWidth = dimension * _heroWidth;
			else
				newWidth = Math.min( dimension, PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit) );
			newHeight = newWidth / 0.75f;
			x = (dimension - newWidth) / 2;
			dimension = offsetHeight + newHeight;
		}
		int buttonWidth = 0;
		if ( _showCoverButtons )
		{
			buttonWidth = PPTheme.dimenResourceValueInPixels( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal
				? R.dimen.cover_button_width_a
				: R.dimen.cover_button_width_b );
			// On phones the button width comes from the regular cover size rather than this view's
			// cover, so hero and regular buttons match.
			if ( PPTheme.isPhone() )
			{
				float height = smallCoverSize( false );
				if ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal )
					buttonWidth = (int)((height-offsetHeight) * 0.75f);
				else
					buttonWidth = (int)Math.min( height, PPTheme.dimenResourceValueInPixels( R.dimen.cover_width_limit ) );
			}
			// Keeps the button at least two device pixels narrower than its cover.
			buttonWidth = Math.min( buttonWidth, (int)newWidth - 2 * pixel );
		}
		editionLabel.setFont( theme.fontForKey( "Picker.EditionLabel.Font", 14 ) );
		int textColor = theme.colorForKey( "Picker.EditionLabel.TextColor" );
		// When the theme returns exactly 0x00010101 for this key, a colour chosen to suit the
		// picker background is used instead. The same check is applied to the status label colour
		// below.
		if ( textColor == 0x00010101 )
			textColor = PPColorUtils.textColorForBackgroundColor( theme.colorForKey( "Picker.BackgroundColor" ) );
		editionLabel.setTextColor( textColor );

		// In vertical mode, full-size covers and the hero span the whole available width. Every
		// other case is only as wide as the cover.
		int containerWidth = (_scrollDirection != PPDocumentPickerScrollDirections.Vertical || !(_fullSizeCovers || horizontalDir == 1))
			? (int)newWidth
			: (int)availableWidth();

		ViewUtils.setViewFrame( view, new Rect(0, 0, containerWidth, dimension ));
		ViewUtils.setViewFrame( coverContainerView, new Rect(x, 0, newWidth, newHeight) );
		ViewUtils.setViewFrame( coverImageView, new Rect(0, 0, newWidth, newHeight) );
		float inset = theme.scaleToDisplayDensity(24.0f);
		ViewUtils.setViewFrame( placeholderView, new Rect(
			newWidth/2.0f - inset,
			dimension/2.0f - inset,
			2 * inset,
			2 * inset ) );
		ViewUtils.setViewFrame( editionLabel, new Rect(x, buttonTop + newHeight, newWidth, labelHeight) );
		int statusLabelBackgroundColor, statusLabelTextColor;
		statusLabelBackgroundColor = theme.colorForKey(
			horizontalDir == 1 ? "Picker.HeroStatusLabel.BackgroundColor" : "Picker.EditionStatusLabel.BackgroundColor" );
		statusLabelTextColor = theme.colorForKey(
			horizontalDir == 1 ? "Picker.HeroStatusLabel.TextColor" : "Picker.EditionStatusLabel.TextColor" );
		if ( statusLabelTextColor == 0x00010101 )
			statusLabelTextColor = PPColorUtils.textColorForBackgroundColor( statusLabelBackgroundColor );

		Document document = _controlsManager.documentForView( view );
		String status = statusForDocument( document );

		progressView.setCornerRadius( (int)theme.buttonCornerRadius() );
		progressView.setBackgroundColor( statusLabelBackgroundColor );
		progressView.setTrackImage( PPColorUtils.highlightColorForColor( statusLabelBackgroundColor ) );
		progressView.setTextColor( statusLabelTextColor );
		// With buttons, the busy state shows the progress view in place of the buy button. Without
		// buttons, the status text is shown in a price label over the cover and the description
		// label tagged 8 is hidden.
		if ( _showCoverButtons )
		{
			Button buyButton = (Button)view.findViewWithTag( 10 );
			PPViewUtils.setViewFrame( buyButton, new Rect(
				x + pixel,
				newHeight + labelHeight + interval - 2 * pixel,
				buttonWidth,
				buttonHeight ) );
			updatePrimaryButton( buyButton, document, progressView );
		}
		else
		{
			Label priceLabel = (Label)view.findViewWithTag( 7 );
			priceLabel.setText( status );
			formatPrice( priceLabel, progressView, newWidth, newHeight );
			priceLabel.setBackgroundColor( statusLabelBackgroundColor );
			priceLabel.setTextColor( statusLabelTextColor );
			int priceLabelInset = (int)theme.scaleToDisplaySize( 5 );
			priceLabel.setPadding(
				priceLabelInset,
				priceLabelInset,
				priceLabelInset,
				priceLabelInset );
			((Label)view.findViewWithTag( 8 )).setVisibility( View.INVISIBLE );
		}

		// Re-centres the view across the scroll view's height using the size just measured.
		view.measure( view.getWidth(), view.getHeight() );
		PPViewUtils.setViewFrame( view, new Rect(
			view.getLeft(),
			view.getTop() + (_scrollView.getHeight() - view.getHeight()) * 0.5f,
			view.getWidth(),
			view.getHeight() ));
		// Returns the view's length along the scroll axis.
		return _scrollDirection == PPDocumentPickerScrollDirections.Horizontal ? newWidth : dimension;
	}

	private void formatView( final View view )
	{
		formatView( view, smallCoverSize( _fullSizeCovers ), 2 );
	}

	private float gridFixtDim() { return _gridFixtDim; }

	private float gridFlexDim() { return _gridFlexDim; }

	/**
	 * In the layout editor only the edit-mode setup runs and nothing else is created. Scroll
	 * direction, large covers, buttons and hero width are all read from the theme once, here.
	 */
	private void initControl()
	{
		if ( isInEditMode() )
		{
			Application.initialiseInEditModeForView( this );
			return;
		}

		// intialise ivars
		setScrollDirection( PPTheme.currentTheme().booleanForKey( "Picker.VerticalLayout", true )
			? PPDocumentPickerScrollDirections.Vertical
			: PPDocumentPickerScrollDirections.Horizontal );
		_fullSizeCovers = PPTheme.currentTheme().booleanForKey( "Picker.ShowLargeCovers", false );
		lastLayoutSize.width = getWidth();
		lastLayoutSize.height = getHeight();
		// The position of each title must match the document state it describes, because titles
		// are looked up by state.
		setLabelTitles( new ArrayList<>(Arrays.asList(
			PPStringUtils.get( R.string.pugpig_label_docpicker_new ),
			PPStringUtils.get( R.string.pugpig_label_docpicker_updated ),
			PPStringUtils.get( R.string.pugpig_label_docpicker_authorising ),
			PPStringUtils.get( R.string.pugpig_label_docpicker_downloading ),
			PPStringUtils.get( R.string.pugpig_label_docpicker_processing ),
			PPStringUtils.get( R.string.pugpig_label_docpicker_downloaded ),
			PPStringUtils.get( R.string.pugpig_label_docpicker_clearing ),
			PPStringUtils.get( R.string.pugpig_label_docpicker_requiresauthorisation )
		) ));

		// create background scroller
		setScrollView( new ScrollView( getContext() ) );
		scrollView().setId( R.id.documentPickerScrollView );
		scrollView().setDelegate( this );
		ViewUtils.addSubview(this, scrollView(), new Rect( 0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		scrollView().setBackgroundColor( 0x0 );
		scrollView().setHorizontalScrollBarEnabled( false );
		scrollView().setVerticalScrollBarEnabled( false );
		// Pads only the two sides across the scroll axis, half of contentInset on each.
		if ( scrollDirection() == PPDocumentPickerScrollDirections.Horizontal )
			scrollView().setPadding( 0, contentInset /2, 0, contentInset /2 );
		else
			// add padding to left and right
			scrollView().setPadding( contentInset /2, 0, contentInset /2, 0 );

		_showCoverButtons = PPTheme.currentTheme().booleanForKey( "Picker.ShowButtons", true );
		_heroWidth = PPTheme.currentTheme().floatForKey( "Picker.HeroWidth", 1 );

		// The source calls back into this picker through its delegate, so the delegate must be set
		// before any documents are handed over.
		setControlsManager( (DocumentPickerSource)new DocumentPickerSource().init() );
		_controlsManager.setDelegate( this );
		_controlsManager.setContext( getContext() );

		// observe auth change notifications
		NotificationCenter.addObserver( this, "authChangeNotification", "KGAuthChangeNotification", null );

		// set up the banner as a promo carousel
		_promoCarousel = new PromoCarousel( getContext() );
		_promoCarousel.setId( R.id.documentPickerPromoCarousel );
		int screenLong = Math.max(
			getResources().getDisplayMetrics().widthPixels,
			getResources().getDisplayMetrics().heightPixels );
		// The banner height is 10% of the screen's longer side; for example, 1920px gives 192px.
		_promoCarousel.desiredHeight = (int)(screenLong * 0.1f);
		_promoCarousel.setLayoutParams( new LayoutParams(
			LayoutParams.MATCH_PARENT,
			_promoCarousel.desiredHeight ) );
		addView( _promoCarousel );
		resetPromoCarouselVisibility();
	}

	/**
	 * When the empty-state view is showing, only that view is redrawn. Otherwise resizing and
	 * re-rendering are posted to the main looper so they run after the current layout pass.
	 */
	private void layoutSubviews()
	{
		resetPromoCarouselVisibility();

		if ( _noDocsView != null )
			refreshNoDocuments();
		else
		{
			// this gives an opportunity for the whole UI to setup
			new Handler( Looper.getMainLooper() ).post( () -> {
				resizeContent();
				_controlsManager.refreshDocuments();
			} );
		}
	}

	/**
	 * Cross-axis space for the grid: the available height when scrolling horizontally, the
	 * available width when scrolling vertically.
	 */
	private float maxFixtDim()
	{
		return scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? availableHeight() : availableWidth();
	}

	/**
	 * Lays out all document views and promo slots in one pass. Grid positions are worked out in
	 * flex/fixt terms and mapped to real coordinates by realignedRectWithRect. promosRegion
	 * collects space the covers must avoid, and coversRegion collects space already taken.
	 */
	private void placeViews()
	{
		// Slots are detached first; only those placed below are added back to the scroll view.
		if ( promoSlots() != null )
		{
			for ( PromoSlot promoSlot : promoSlots() )
			{
				PPViewUtils.removeFromSuperView( promoSlot );
			}
		}

		PPTheme theme = PPTheme.currentTheme();

		FloatRef fRef = new FloatRef();
		FloatRef vRef = new FloatRef();
		float previousFlexDim = 0;

		setPromosRegion( new Region() );
		setCoversRegion( new Region() );

		// In vertical mode the visible carousel's band is marked as taken, so the hero starts
		// below it.
		if ( !_promoCarousel.isHidden() &&
			_scrollDirection == PPDocumentPickerScrollDirections.Vertical )
			coversRegion().addRect( new Rect( 0, 0, availableWidth(), _promoCarousel.desiredHeight ) );

		int promoSpan = 0;
		int lastPromoIx = 0;
		int ix = 0;

		if ( documentViews() != null )
		{
			for ( View v : documentViews() )
			{
				updateGridDimsWithView( v );
				// The hero is placed before the first cover and marked in both regions.
				// findLocationForA then steps the first cover past it.
				if ( heroPromo() != null && v == documentViews().get( 0 ) )
				{
					float fixtDim = fixtDimForPromo( heroPromo() );
					float flexDim = flexDimForPromo( heroPromo(), fixtDim );
					ViewUtils.setViewFrame( heroPromo(), realignedRectWithRect( new Rect(
						coversRegion().getMaxY() + theme.outerGutter() , 0, flexDim, fixtDim ) ));
					promosRegion().addRect( new Rect(
						heroPromo().getLeft(),
						heroPromo().getTop(),
						heroPromo().getWidth(),
						heroPromo().getHeight()) );
					coversRegion().addRect( new Rect(
						heroPromo().getLeft(),
						heroPromo().getTop(),
						heroPromo().getWidth(),
						heroPromo().getHeight()) );
				}

				// place every promo slot whose spacing has been reached before this cover
				for ( ;; )
				{
					// promoSpan counts covers placed so far and lastPromoIx the count at the last
					// promo. Slot ix is placed once that many covers have passed since then.
					// Example: spacings 3 then 2 put slot 0 before the 4th cover and slot 1 before
					// the 6th. No slot comes before the first cover or after the last.
					if ( promoSlots() != null && promoSpan != 0 && ix < promoSlots().size() )
					{
						PromoSlot ps = promoSlots().get( ix );
						if ( ps.spacing() <= promoSpan - lastPromoIx )
						{
							float fixtDim = fixtDimForPromo( ps );
							float flexDim = flexDimForPromo( ps, fixtDim );
							// A promo that would overflow the current line starts a new one,
							// advanced by the previous cover's flex size.
							if ( vRef.value + fixtDim > maxFixtDim() )
							{
								vRef.value = 0;
								fRef.value += theme.gridGutter() + previousFlexDim;
							}

							Rect rect = findLocationForA( fRef, vRef, flexDim, fixtDim );
							promosRegion().addRect( rect );
							scrollView().addView( ps );
							ViewUtils.setViewFrame( ps, rect );

							++ix;
							lastPromoIx = promoSpan;
							continue;
						}
					}
					break;
				}

				// Same wrap rule for a cover cell; gridFixtDim comes from this view via
				// updateGridDimsWithView.
				if ( vRef.value + gridFixtDim() > maxFixtDim() )
				{
					vRef.value = 0;
					fRef.value += previousFlexDim + theme.gridGutter();
				}
				Rect rect = findLocationForA( fRef, vRef, gridFlexDim(), gridFixtDim() );
				coversRegion().addRect( rect );
				ViewUtils.setViewFrame( v, rect );
				// Moves to the next cell down the current line.
				vRef.value += gridFixtDim() + theme.gridGutter();
				previousFlexDim = gridFlexDim();
				++promoSpan;
			}
		}
		// Clears the pass-only state so nothing outside placeViews reads stale regions or cell
		// sizes.
		setPromosRegion( null );
		setCoversRegion( null );
		setGridFixtDim( 0 );
		setGridFlexDim( 0 );
	}

	private Region promosRegion() { return _promosRegion; }

	/**
	 * Maps the grid's (flex, fixt) rect to screen space. Horizontal mode uses it unchanged;
	 * vertical mode swaps x with y and width with height.
	 */
	private Rect realignedRectWithRect( Rect rect )
	{
		return scrollDirection() == PPDocumentPickerScrollDirections.Horizontal
			? rect
			: new Rect( rect.origin.y, rect.origin.x, rect.size.height, rect.size.width );
	}

	/**
	 * Saves the scroll offset so resetScrollPosition can restore it after the last refreshed view.
	 * With no documents it shows the empty-state view instead.
	 */
	private void refresh()
	{
		// record scroll position, so that we can restore it at the end of the refresh
		_storedLocation = scrollView().contentOffset();

		// refresh the contents of the scrollView
		int count = documents() != null ? documents().size() : 0;
		if ( count != 0 )
		{
			_controlsManager.refreshDocuments();
			_controlsManager.renderDocuments();
		}
		else
			refreshNoDocuments();

	}

	/**
	 * A null document list is taken as not yet loaded and gets a centred 40dp spinner. A loaded
	 * list, with no hero and a non-empty blank message, gets a centred message box. The two cases
	 * cannot both apply.
	 */
	private void refreshNoDocuments()
	{
		PPTheme theme  = PPTheme.currentTheme();
		if ( _noDocsView != null )
		{
			((ViewGroup)_noDocsView.getParent()).removeView( _noDocsView );
			setNoDocsView( null );
		}

		// display a loading progress spinner, if we haven't attempted to load documents yet
		if ( documents() == null )
		{
			ProgressBar progressBar = new PPProgressBar( getContext() );
			progressBar.setId( R.id.documentPickerNoDocsProgress );
			Rect progressRect = new Rect();
			progressRect.size = new Size(
				PPTheme.currentTheme().scaleToDisplayDensity( 40f ),
				PPTheme.currentTheme().scaleToDisplayDensity( 40f )
			);
			// center the spinner
			progressRect.origin.x = (getWidth() - progressRect.size.width)/2;
			progressRect.origin.y = (getHeight() - progressRect.size.height)/2;
			ViewUtils.addSubview( this, progressBar, progressRect, 45 );
			setNoDocsView( progressBar );
		}

		// The previous empty-state view has already been removed above, so at most one of these is
		// showing.
		if ( _heroPromo == null && documents() != null &&
			_blankErrorMessage != null && _blankErrorMessage.length() > 0 )
		{
			// we know we didn't get any documents back

			// frame is defined by the superview
			Rect frame = new Rect( 0, 0, getWidth(), getHeight() );

			// this is the view into which we will place our text
			Size size = frame.size;
			float height = size.height;
			float width = size.width * 0.8f;

			int color = 0x3f000000;

			Font font = theme.fontForKey( "Picker.NoDocumentsMessage.Font", 22f );
			String text = _blankErrorMessage;
			// The padding is 3.2% of the picker height but at least 14; for example, an 800px
			// height gives 25.6. The message may wrap within 80% of the width.
			float padding = Math.max( 0.032f * height, 14f );

			// compute the actual string size
			Size stringSize = StringUtils.stringSizeWithFont( text, font, new Size( width, height ) );

			// add a bit of padding
			Rect rect = new Rect();
			rect.size.width = stringSize.width + padding * 2;
			rect.size.height = stringSize.height + padding * 2;

			// center the alert view in the available views
			rect.origin.x = (frame.size.width-rect.size.width)/2.0f;
			rect.origin.y = (frame.size.height-rect.size.height)/2.0f;

			// create the error background
			RelativeLayout alertView = new RelativeLayout( getContext() );
			alertView.setId( R.id.documentPickerErrorBackground );
			ViewUtils.setViewFrame( alertView, rect );
			ViewUtils.addSubview( this, alertView, rect, 45 );

			alertView.setBackgroundColor( color );
			alertView.setGravity( Gravity.CENTER );
			ViewUtils.setCornerRadius( alertView, padding / 2 );

			// create the error message
			Label label = new Label( getContext() );
			ViewUtils.setViewFrame( label, new Rect( padding, padding, stringSize.width, stringSize.height ) );
			alertView.addView( label );
			label.setText( text );
			label.setBackgroundColor( 0x0 );
			label.setTextColor( -1 );
			label.setGravity( Gravity.CENTER );
			label.setEllipsize( TextUtils.TruncateAt.END );
			label.setMaxLines( 0 );
			label.setFont( font );

			setNoDocsView( alertView );
		}
		resizeContent();
	}

	/**
	 * The progress bar is visible only in state 3, whose title is the downloading label.
	 */
	private void refreshProgressForDocument( final Document document )
	{
		View v = controlsManagerViewForDocument( document );
		if ( v != null )
		{
			PPProgressView progressBar = (PPProgressView)v.findViewWithTag( 9 );
			if ( progressBar != null )
			{
				progressBar.setVisibility( document.state() == 3 ? View.VISIBLE : View.GONE );
				progressBar.setProgress( document.downloadProgress() );
			}
		}
	}

	/**
	 * Applies only to horizontal mode: the carousel is hidden on a phone in landscape. The top
	 * padding then grows by the carousel height only while it is visible.
	 */
	private void resetPromoCarouselVisibility()
	{
		if ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal )
		{
			boolean shouldAdjust =
				PPTheme.isPhone() &&
					getWidth() > getHeight();
			_promoCarousel.setIsHidden( shouldAdjust );
			int offset = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
			scrollView().setPadding( 0, offset + contentInset /2, 0, contentInset /2 );
		}
	}

	/**
	 * Does nothing unless a cover is selected. The stored offset is restored only along the scroll
	 * axis, and the applied offset is stored again.
	 */
	private void resetScrollPosition()
	{
		if ( _selectedCover != null )
		{
			Rect bounds = PPViewUtils.bounds( scrollView() );
			bounds.origin.x = scrollView().contentOffset().x;
			bounds.origin.y = scrollView().contentOffset().y;
			Point pnt = new Point(
				_selectedCover.getLeft() + _selectedCover.getWidth() * 0.5f,
				_selectedCover.getTop() - _selectedCover.getHeight() * 0.5f);
			// The offset is clamped so the view cannot scroll past the content end. Example:
			// content 3000, viewport 800 and stored 2500 give 2200.
			if ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal )
			{
				pnt.x = Math.min( _storedLocation.x, scrollView().contentSize().width - PPViewUtils.bounds( scrollView() ).size.width );
				pnt.y = 0;
			}
			else
			{
				pnt.x = 0;
				pnt.y = Math.min( _storedLocation.y, scrollView().contentSize().height - PPViewUtils.bounds( scrollView() ).size.height );
			}
			scrollView().setContentOffset( pnt );
			_storedLocation = scrollView().contentOffset();
		}
	}

	/**
	 * The union of all scroll view children's frames sets the content extent along the scroll
	 * axis. It is padded by the outer gutter and is never smaller than the visible area. The
	 * documents are then re-rendered.
	 */
	private void resizeContent()
	{
		PPTheme theme = PPTheme.currentTheme();

		Rect rect = new Rect();
		int count = scrollView().numberOfSubviews();
		for ( int i = 0; i < count; ++i )
		{
			View view = scrollView().subviewAtIndex( i );
			Rect frame = new Rect( view.getX(), view.getY(), view.getWidth(), view.getHeight() );
			rect = PPViewUtils.rectUnion( rect, frame );
		}
		if ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal )
			scrollView().setContentSize( new Size(
				Math.max( rect.size.width + theme.outerGutter(), availableWidth() ), availableHeight() ) );
		else
			scrollView().setContentSize( new Size(
				availableWidth(), Math.max( rect.size.height + theme.outerGutter(), availableHeight() ) ) );
		_controlsManager.renderDocuments();
	}

	private PPDocumentPickerScrollDirections scrollDirection()
	{
		return _scrollDirection;
	}

	private ScrollView scrollView()
	{
		return _scrollView;
	}

	private void setControlsManager( DocumentPickerSource value )
	{
		_controlsManager = value;
	}

	private void setCoversRegion( final Region value )
	{
		_coversRegion = value;
	}

	private void setDocumentViews( ArrayList<View> value )
	{
		_documentViews = value;
	}

	private void setGridFixtDim( final float value )
	{
		_gridFixtDim = value;
	}

	private void setGridFlexDim( final float value )
	{
		_gridFlexDim = value;
	}

	private void setLabelTitles( ArrayList<String> value )
	{
		_labelTitles = value;
	}

	private void setNoDocsView( View value )
	{
		_noDocsView = value;
	}

	private void setPromosRegion( final Region value )
	{
		_promosRegion = value;
	}

	private void setScrollDirection( final PPDocumentPickerScrollDirections value )
	{
		_scrollDirection = value;
	}

	private void setScrollView( ScrollView value )
	{
		_scrollView = value;
	}

	/**
	 * Tests the view's frame, converted to this picker's coordinates, against the picker bounds
	 * inset by minus twice their own width and height. Views outside that area are set GONE by the
	 * callers.
	 */
	private boolean shouldShowView( final View view )
	{
		Rect bounds = new Rect( 0, 0, getWidth(), getHeight() );
		Size size = bounds.size;
		bounds = PPViewUtils.rectInset( bounds, -2 * size.width, -2 * size.height );
		Rect viewBounds = new Rect( view.getLeft(), view.getTop(), view.getWidth(), view.getHeight() );
		return PPViewUtils.rectIntersectsRect( bounds, PPViewUtils.convertRect( this, viewBounds, scrollView() ) );
	}

	/**
	 * Chooses how many covers fit across the scroll axis: 1 or 2 rows in horizontal mode, 1 to 3
	 * columns in vertical mode, by dimension thresholds. fullSize forces 1. It returns one cell's
	 * size after the gutters; for example, 1000px, 3 columns and a 20px gutter give (1000−40)/3 =
	 * 320.
	 */
	private float smallCoverSize( boolean fullSize )
	{
		int n;
		float dim;
		if ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal )
		{
			int offset = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
			dim = availableHeight() - offset;
			n = dim < PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit) || fullSize ? 1 : 2;
		}
		else
		{
			dim = availableWidth();
			if ( dim >= PPTheme.dimenResourceValueInPixels(R.dimen.cover_height_limit) && !fullSize )
				n = dim >= PPTheme.dimenResourceValueInPixels(R.dimen.cover_height_limit_large) ? 3 : 2;
			else
				n = 1;
		}
		return (dim - (n-1) * PPTheme.currentTheme().gridGutter()) / n;
	}

	/**
	 * Returns the button or status text for a document. Any null or blank result falls back to the
	 * title at idx, which starts as the state; that relies on the state being within the eight
	 * titles.
	 */
	private String statusForDocument( final Document document )
	{
		String status = null;
		int state = document.state();
		int idx = state;
		if (_showCoverButtons)
		{
			// With buttons, a purchasable document that still needs authorisation shows its price.
			// Otherwise the label is draft, downloaded (states 5 or 1) or get.
			boolean needsAuthoriseAction =
				!document.isDraft() && document.requiresAuthorisation() &&
					!document.isPurchased() & PPPurchasesManager.sharedManager().canBuySingleDocument(document);
			if (needsAuthoriseAction)
				status = PPPurchasesManager.sharedManager().priceStringForDocument(document);
			else
				status = PPStringUtils.get(
					document.isDraft()
						? R.string.pugpig_label_docpicker_isdraft
						: ((state == 5 || state == 1)
						? R.string.pugpig_label_docpicker_downloaded
						: R.string.pugpig_label_docpicker_get));
		}
		else
		{
			// Without buttons, only drafts in state 0 or 5 and state-0 documents that require
			// authorisation get specific text. Every other case falls back to the state title.
			if ( document.isDraft()  && (document.state() == 0 || document.state() == 5 ))
			{
				status = PPStringUtils.get(R.string.pugpig_label_docpicker_isdraft);
			}
			else
			{
				if (document.state() == 0 && document.requiresAuthorisation())
				{
					if (document.isPurchased())
					{
						status = PPStringUtils.get(R.string.pugpig_label_docpicker_isauthorised);
					} else
					{
						if (PPDocumentUtils.hasPreview(document))
						{
							status = PPStringUtils.get(R.string.pugpig_label_docpicker_preview);
						}
						else
						{
							if (PPPurchasesManager.sharedManager().canBuySingleDocument(document)
								|| !PPPurchasesManager.sharedManager().canLogin())
							{
								// If the price string is blank, the fallback becomes title 7, the
								// requires-authorisation label.
								idx = 7;
								status = PPPurchasesManager.sharedManager().priceStringForDocument(document);
							} else
							{
								status = PPStringUtils.get(R.string.pugpig_label_docpicker_login);
							}
						}
					}
				}
			}
		}
		// A blank status is treated the same as null.
		return status == null || status.trim().equals( "" ) ? _labelTitles.get( idx ) : status;
	}

	private void subscribeTapped()
	{
		PPPurchasesManager.sharedManager().buySubscription();
	}

	/**
	 * Reads the cell size from a laid-out cover, swapping width and height to the flex/fixt axes
	 * for the current direction.
	 */
	private void updateGridDimsWithView( final View view )
	{
		float flexDim, fixtDim;

		if ( scrollDirection() == PPDocumentPickerScrollDirections.Horizontal )
		{
			flexDim = view.getWidth();
			fixtDim = view.getHeight();
		}
		else
		{
			flexDim = view.getHeight();
			fixtDim = view.getWidth();
		}
		setGridFlexDim( flexDim );
		setGridFixtDim( fixtDim );
	}

	/**
	 * States 2, 3, 4 and 6, whose titles are the authorising, downloading, processing and clearing
	 * labels, hide the button and show the progress view in its place.
	 */
	private void updatePrimaryButton( Button primaryButton, Document document, PPProgressView progressView )
	{
		String status = statusForDocument( document );
		if ( document.state() == 3
			|| document.state() == 2
			|| document.state() == 4
			|| document.state() == 6 )
		{
			primaryButton.setVisibility( View.GONE );
			progressView.setVisibility( View.VISIBLE );
			progressView.setAllCaps( true );
		}
		else
		{
			primaryButton.setVisibility( View.VISIBLE );
			primaryButton.setText( status );
			progressView.setVisibility( View.GONE );
		}
		// The progress view always takes the button's frame, so the two overlay each other
		// whichever one is visible.
		PPViewUtils.setViewFrame( progressView, PPViewUtils.getViewFrame( primaryButton ) );
	}

	/**
	 * Mutable box that lets findLocationForA move the caller's grid position along both axes.
	 */
	private static class FloatRef
	{
		public float value = 0;
	}

	@Override
	public void addActionForControlEvents( Object target, String action, int controlEvents )
	{
		em.addActionForControlEvents(target, action, controlEvents);
	}

	/**
	 * Scroll view height less its top and bottom padding; the width below is computed the same
	 * way.
	 */
	protected int availableHeight()
	{
		return scrollView().getHeight() - scrollView().getPaddingBottom() - scrollView().getPaddingTop();
	}

	protected int availableWidth()
	{
		return scrollView().getWidth() - scrollView().getPaddingLeft() - scrollView().getPaddingRight();
	}

	/**
	 * Returns a snapshot that restorePosition takes back: the selected document under "document"
	 * and the scroll offset under "location".
	 */
	public Dictionary currentPosition()
	{
		return Dictionary.withObjectsAndKeys(
			_selectedDocument, "document",
			scrollView().contentOffset(), "location" );
	}

	/**
	 * Detaches the source and this picker from notifications, clears the documents, promos and
	 * selection.
	 */
	public void destroy()
	{
		if (_controlsManager != null )
		{
			_controlsManager.setDocuments( null );
			NetworkReachability.removeObserver( _controlsManager );
			NotificationCenter.removeObserver( _controlsManager, "KGAuthChangeNotification", null );
		}
		NotificationCenter.removeObserver( this, "KGAuthChangeNotification", null );

		setHeroPromo( null );
		setPromoSlots( null );
		if (_selectedDocument != null )
			setSelectedDocument( null );
	}

	public Document documentForView( View view )
	{
		return _controlsManager.documentForView( view );
	}

	/**
	 * Called once per new document view to turn it into a cover. It adds the view to the scroll
	 * view, wires taps, and adds either buttons or a status label with a description. The delegate
	 * is told last.
	 */
	@Override
	public void documentPickerSourceDidAddControlsForDocument( DocumentPickerSource controller, final Document document, final View view )
	{
		if ( _noDocsView != null )
		{
			((ViewGroup)_noDocsView.getParent()).removeView( _noDocsView );
			setNoDocsView( null );
		}

		final PPTheme theme = PPTheme.currentTheme();

		// kvo
		document.addObserver( this, "state", 0, null );
		// Both keys are removed again in documentPickerSourceDidRemoveDocument; changes reach
		// observeValueForKeyPath.
		document.addObserver( this, "downloadProgress", 0, null );

		// put the view into the scrollview so we can calculate positions
		scrollView().addView( view );

		// replace the placeholder with a PPProgressBar
		PPViewUtils.replaceViewWithParams( view.findViewWithTag( 6 ),
			new PPProgressBar( getContext() ) );

		// make the view and the cover container transparent
		view.setBackgroundColor( 0x0 );

		ViewGroup coverContainer = (ViewGroup)view.findViewWithTag( 1 );
		coverContainer.setBackgroundColor( 0x0 );

		coverContainer.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				PPDocumentPicker.this.coverTapped( v );
			}
		} );
		// A callback set after this point does not reach views that already exist.
		if ( coverLongClick != null )
		{
			coverContainer.setOnLongClickListener( new OnLongClickListener()
			{
				@Override
				public boolean onLongClick( View v )
				{
					return PPDocumentPicker.this.coverLongClick( v );
				}
			});
		}
		// swap the cover image for a ripple image in the same position
		ImageView coverView = (ImageView)view.findViewWithTag( 2 );
		// The ripple view takes the same index, layout params and tag 2 as the old cover image, so
		// later tag lookups and taps find it.
		ViewGroup parent = (ViewGroup)coverView.getParent();
		int index = parent.indexOfChild( coverView );
		RippleImageView rippleImageView = new RippleImageView( getContext() );
		rippleImageView.setTag( 2 );
		rippleImageView.setLayoutParams( coverView.getLayoutParams() );
		rippleImageView.setForegroundResource( R.drawable.ripple_image );
		parent.removeView( coverView );
		parent.addView( rippleImageView, index );

		rippleImageView.setBackgroundColor( 0x0 );

		Label editionLabel = (Label)view.findViewWithTag( 3 );

		editionLabel.setGravity( Gravity.START );
		editionLabel.setShadowLayer( 0, 0, 0, 0 );

		// add accessibility support
		rippleImageView.setContentDescription( editionLabel.getText() );

		Font statusFont = theme.fontForKey( "Picker.EditionStatusLabel.Font" );

		// The buy button gets tag 10 and reuses coverTapped, which sends the primary-action event
		// because the sender is a TextView.
		if ( _showCoverButtons )
		{
			Button buyButton =
				theme.buttonWithName(
					"Picker.ActionButton",
					new Rect( 0, 0, theme.scaleToDisplayDensity( 120.0f ), theme.buttonHeight() ),
					theme.colorForKey( "Picker.BackgroundColor" ) );
			buyButton.setTag( 10 );
			buyButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					PPDocumentPicker.this.coverTapped( v );
				}
			} );
			ViewGroup viewGroup = (ViewGroup)view;
			viewGroup.addView( buyButton );

			// The subscribe button (tag 11) starts hidden; formatHeroView shows it only for the
			// hero in vertical mode when a subscription can be bought.
			if ( showHero )
			{
				Button subscribeButton =
					theme.buttonWithName(
						"Picker.SubscribeButton",
						new Rect( 0, 0, theme.scaleToDisplayDensity( 120.0f ), theme.buttonHeight() ),
						theme.colorForKey( "Picker.BackgroundColor" ) );
				subscribeButton.setTag( 11 );
				subscribeButton.setText(
					PPStringUtils.get( R.string.pugpig_button_docpicker_subscribe ) );
				subscribeButton.setVisibility( View.GONE );
				subscribeButton.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						PPDocumentPicker.this.subscribeTapped();
					}
				} );
				viewGroup.addView( subscribeButton );
			}
			createProgressBar( view, viewGroup, statusFont );
		}
		else
		{
			// Without buttons, the status label (tag 7) and progress view sit inside the cover
			// container, so formatPrice positions them relative to the cover.
			Label statusLabel = new Label( getContext() );
			statusLabel.setFont( statusFont );
			statusLabel.setGravity( Gravity.CENTER );
			statusLabel.setTag( 7 );
			statusLabel.setMaxLines( 1 );
			statusLabel.setEllipsize( TextUtils.TruncateAt.END );
			ViewUtils.addSubview( coverContainer, statusLabel, new Rect( 0, 0, 100, 100 ) );

			createProgressBar( view, coverContainer, statusFont );

			Label descriptionLabel =
				theme.labelWithName(
					"Picker.Description", 12f, theme.colorForKey( "Picker.BackgroundColor" ) );
			descriptionLabel.setMaxLines( 0 );
			descriptionLabel.setGravity( Gravity.START );
			descriptionLabel.setBackgroundColor( 0x0 );
			descriptionLabel.setTag( 8 );
			((ViewGroup)view).addView( descriptionLabel );
			descriptionLabel.setText( document.description() );
			descriptionLabel.setVisibility( View.GONE );
		}

		// remove the button tagged 4, if present
		Button removableButton = (Button)view.findViewWithTag( 4 );
		if ( removableButton != null )
			((ViewGroup)removableButton.getParent()).removeView( removableButton );

		// The delegate sees the view only after all decoration is done.
		if ( _delegate != null )
			_delegate.documentPickerDidAddControlsForDocument( this, document, view );
	}

	/**
	 * Sizes one document view. The last index triggers the full grid layout, content sizing and
	 * scroll restore.
	 */
	@Override
	public void documentPickerSourceDidRefreshDocument( DocumentPickerSource manager, Document document, View view )
	{
		int idx = _controlsManager.documents().indexOf( document );
		// Only the first document can be the hero, and it starts a fresh documentViews list for
		// this pass.
		if ( idx == 0 )
		{
			if ( showHero )
				formatHeroView( view );
			else
				formatView( view );
			setDocumentViews( new ArrayList<>( Collections.singletonList( view ) ) );
		}
		else
		{
			formatView( view );
			documentViews().add( view );
		}

		// control visibility. if the view is not on the screen, then we set visibility GONE.
		view.setVisibility( !shouldShowView( view ) ? View.GONE : View.VISIBLE );

		// once all of the views have been refreshed, we lay everything out
		if ( idx == _controlsManager.documents().size() - 1 )
		{
			// Layout waits for the last index because placeViews needs every view already sized.
			placeViews();
			resizeContent();
		}

		// Re-captures the selected cover image after a refresh, since the view may have changed.
		if ( document == _selectedDocument )
		{
			_selectedCover = (ImageView)view.findViewWithTag( 2 );
			_selectedCover.setImageBitmap( _selectedDocument.coverImage() );
		}

		if ( _delegate != null )
			_delegate.documentPickerDidRefreshDocument( this, document, view );

		// The scroll position is restored after the delegate has run for the last view.
		if ( idx == _controlsManager.documents().size() - 1 )
			resetScrollPosition();
	}

	/**
	 * Undoes the observers and click listeners set when the controls were added.
	 */
	@Override
	public void documentPickerSourceDidRemoveDocument( DocumentPickerSource manager, Document document, View view )
	{
		document.removeObserver( this, "state" );
		document.removeObserver( this, "downloadProgress" );

		view.findViewWithTag( 1 ).setOnClickListener( null );
		if ( _showCoverButtons )
		{
			Button button = (Button)view.findViewWithTag( 10 );
			if ( button != null )
				button.setOnClickListener( null );
			if ( showHero )
			{
				button = (Button)view.findViewWithTag( 11 );
				if ( button != null )
					button.setOnClickListener( null );
			}
		}

		// The view is removed unless a delegate returns false; with no delegate it is always
		// removed.
		if (
			_delegate != null
				? _delegate.documentPickerDidRemoveDocument( this, document, view )
				: true )
			scrollView().removeViewInLayout( view );
	}

	/**
	 * Updates the view's visibility before each render, so only views near the viewport stay
	 * VISIBLE.
	 */
	@Override
	public void documentPickerSourceWillRenderDocument( DocumentPickerSource source, Document document, View view )
	{
		view.setVisibility( !shouldShowView( view ) ? View.GONE : View.VISIBLE );
		if ( _delegate != null )
			_delegate.documentPickerWillRenderDocument( this, document, view, 0 );
	}

	@Override
	public ArrayList documents()
	{
		return _controlsManager.documents();
	}

	public PromoSlot heroPromo() { return _heroPromo; }

	/**
	 * The object must be a Document. "state" updates the status text and button;
	 * "downloadProgress" updates the progress bar; any other key triggers a full refresh.
	 */
	public void observeValueForKeyPath( String keyPath, Object object, Dictionary change, Object context )
	{
		Document document = (Document) object;

		if ( keyPath.equals( "state" ) )
		{
			// refreshes the state label
			View view = controlsManagerViewForDocument( document );
			if ( view!= null )
			{
				PPProgressView progressView = (PPProgressView)view.findViewWithTag( 9 );
				int state = document.state();
				// The state is used directly as an index into the titles, as in statusForDocument.
				progressView.setText( _labelTitles.get( state ) );

				if ( _showCoverButtons )
					updatePrimaryButton(
						(Button)view.findViewWithTag( 10 ),
						document,
						progressView );
				else
				{
					Size size = new Size(
						view.findViewWithTag( 1 ).getWidth(),
						view.findViewWithTag( 1 ).getHeight() );
					Label statusLabel = (Label)view.findViewWithTag( 7 );
					statusLabel.setText(statusForDocument(document));
					formatPrice( statusLabel, progressView, size.width, size.height );
					progressView.setVisibility( document.state() == 3 ? View.VISIBLE : View.GONE );
				}
			}
		}
		else if ( keyPath.equals( "downloadProgress" ) )
		{
			refreshProgressForDocument( document );
		}
		else
			refresh();
	}

	/**
	 * Re-lays out only when the size differs from the last handled layout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// nothing to lay out in edit mode
		if (isInEditMode())
			return;

		tempLayoutSize.width = getWidth();
		tempLayoutSize.height = getHeight();
		if ( !lastLayoutSize.equals( tempLayoutSize ) )
		{
			scrollView().layout( 0, 0, getWidth(), getHeight() );
			if ( _scrollDirection == PPDocumentPickerScrollDirections.Vertical )
			{
				// In vertical mode the theme's width fraction sets the side padding. Example: a
				// 1080px phone at 0.8 gives inset floor(1080−864) = 216, so 108px each side.
				float widthMultiplier = PPTheme.currentTheme().floatForKey( "Picker.Width", PPTheme.isPhone() ? 0.8f : 0.9f );
				float width = tempLayoutSize.width;
				int inset = (int) (Math.floor( width - widthMultiplier * width ));
				if ( inset != contentInset )
				{
					contentInset = inset;
					scrollView().setPadding( inset / 2, 0, inset / 2, 0 );
				}
			}

			// The last size is recorded after layoutSubviews, so a later layout at the same size
			// is skipped.
			layoutSubviews();
			lastLayoutSize.width = tempLayoutSize.width;
			lastLayoutSize.height = tempLayoutSize.height;
		}
	}

	public ArrayList<PromoSlot> promoSlots() { return _promoSlots; }

	@Override
	public void removeActionForControlEvents( Object target, String action, int controlEvents )
	{
		em.removeActionForControlEvents( target, action, controlEvents );
	}

	/**
	 * Expects the object from currentPosition. The offset is only stored here; it is applied by
	 * resetScrollPosition after the next full refresh, and only if a cover is selected by then.
	 */
	public void restorePosition( Object positionObj )
	{
		if ( positionObj == null )
			return;

		Dictionary pos = (Dictionary)positionObj;
		Document document = (Document)pos.objectForKey("document");
		Point storedLocation = (Point)pos.objectForKey("location");
		_storedLocation = storedLocation == null ? new Point( 0, 0 ) : storedLocation;
		setSelectedDocument( document );
	}

	@Override
	public void scrollViewDidEndDecelerating( ScrollView scrollView )
	{

	}

	@Override
	public void scrollViewDidEndDragging( ScrollView scrollView, boolean willDecelerate )
	{

	}

	/**
	 * In vertical mode the carousel slides up out of view once scrolled away from the top and
	 * slides back at the top.
	 */
	@Override
	public void scrollViewDidScroll( ScrollView scrollView )
	{
		if ( _scrollDirection == PPDocumentPickerScrollDirections.Vertical )
		{
			// The translation checks stop a new animation from starting on every scroll event.
			if ( _scrollView.getScrollY() > 0 && _promoCarousel.getTranslationY() == 0 )
				_promoCarousel.animate().translationY( _promoCarousel.getHeight() * -1 ).start();
			else if ( _scrollView.getScrollY() == 0 && _promoCarousel.getTranslationY() != 0 )
				_promoCarousel.animate().translationY( 0 ).start();
		}
		// Rendering is deferred, not run inside the scroll callback.
		Dispatch.performSelectorAfterDelay( _controlsManager, "renderDocuments", null, 0.0 );
	}

	@Override
	public void scrollViewWillBeginDecelerating( ScrollView scrollView )
	{

	}

	@Override
	public void scrollViewWillBeginDragging( ScrollView scrollView )
	{

	}

	public Document selectedDocument() { return _selectedDocument; }

	/**
	 * Like sendActionsForControlEvents, but with a caller-given sender in place of this picker.
	 */
	public void sendActionsForControlEvent( int controlEvent, Object sender )
	{
		em.sendActionsForControlEvents( controlEvent, sender );
	}

	@Override
	public void sendActionsForControlEvents( int controlEvents )
	{
		em.sendActionsForControlEvents( controlEvents, this );
	}

	/**
	 * After new banners, the carousel visibility and the scroll view's top padding are recomputed.
	 */
	public void setBannerPromos( ArrayList<PromoSlot> banners )
	{
		_promoCarousel.setPromos( banners );
		resetPromoCarouselVisibility();
	}

	public void setBlankErrorMessage( String blankErrorMessage )
	{
		_blankErrorMessage = blankErrorMessage;
	}

	public void setContentOffset( final Point offset )
	{
		scrollView().setContentOffset( offset );
	}

	public void setCoverLongClick( RunnableWith<Document> runnable )
	{
		coverLongClick = runnable;
	}

	public void setDelegate( DocumentPickerDelegate delegate )
	{
		_delegate = delegate;
	}

	/**
	 * A list equal to the current one is not handed to the source again. The empty-state view is
	 * still refreshed whenever the result is empty or null.
	 */
	@Override
	public void setDocuments( ArrayList list )
	{
		// A selection missing from the new list is cleared before the source sees the list; a null
		// list keeps the selection.
		if ( !PPArrayUtils.arraysAreEqual( list, _controlsManager.documents() ) )
		{
			// if the currently selected document does not exist in the 'documents' array, then we de-select it
			if ( _selectedDocument != null && list != null && !list.contains( _selectedDocument ) )
				setSelectedDocument( null );
			_controlsManager.setDocuments( list );
		}

		// display the spinner/error message if we have no documents
		int count = documents() != null ? documents().size() : 0;
		// Zero covers both a null list, which shows the spinner, and an empty list, which shows
		// the message.
		if ( count == 0 )
			refreshNoDocuments();
	}

	/**
	 * The old hero is detached and the new one moved into the scroll view; its position is set
	 * later by placeViews.
	 */
	public void setHeroPromo( PromoSlot heroPromo )
	{
		if ( heroPromo != _heroPromo )
		{
			if (_heroPromo != null)
				PPViewUtils.removeFromSuperView(_heroPromo);
			// An Android view with a parent cannot be added to another parent, so the new hero is
			// detached first.
			if (heroPromo != null)
				PPViewUtils.removeFromSuperView(heroPromo);
			_heroPromo = heroPromo;
			if (_heroPromo != null)
				scrollView().addView(_heroPromo);
		}
	}

	/**
	 * Old slots are detached only when the new list differs by identity and by contents; the new
	 * slots are added to the scroll view by placeViews.
	 */
	public void setPromoSlots( final ArrayList<PromoSlot> promoSlots )
	{
		if ( promoSlots != _promoSlots && !PPArrayUtils.arraysAreEqual( promoSlots, _promoSlots ))
		{
			if ( _promoSlots != null )
				for ( View view : _promoSlots )
					PPViewUtils.removeFromSuperView( view );
			// Keeps a shallow copy, so later changes to the caller's list do not change the slots,
			// though the slot views themselves are shared.
			_promoSlots = promoSlots != null ? (ArrayList<PromoSlot>) promoSlots.clone() : null;
		}
	}

	/**
	 * Changing the document clears the selected cover; it is picked up again when that document's
	 * view is tapped or refreshed.
	 */
	public void setSelectedDocument( Document document )
	{
		if ( document != _selectedDocument )
		{
			_selectedDocument = document;
			_selectedCover = null;
		}
	}
}
