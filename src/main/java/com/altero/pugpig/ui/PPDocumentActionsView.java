/*
 * Shows one document's name, subtitle or issue date, page title, summary and download size above a
 * row of action buttons. The button titles, visibility and placement follow the document's numeric
 * state and its purchase and authorisation flags. Changes to the document's "state",
 * "downloadProgress" and "dataSource" keys, the auth change notification and size changes in
 * onLayout all lead to updateDescriptions being scheduled by name after a delay.
 * updateDescriptions sets the label texts and calls refreshItems, which positions the labels and
 * then calls refreshButtons to choose and place the buttons. destroy detaches the observers
 * registered by setCurrentDocument and setupButtons.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.URLUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Children are placed by explicit frames computed in refreshItems and refreshButtons, and control
 * events go through an EventManager.
 */
public class PPDocumentActionsView extends RelativeLayout implements Control {

    protected Button _primaryActionButton;
    protected Button _subscribeButton;
    /**
     * Styled like the primary action button. refreshButtons gives it that button's frame, and
     * because it is added last with the same elevation it is drawn over the button while a
     * download runs.
     */
    protected PPProgressView _downloadProgress;
    protected Button _previewButton;
    protected Button _archiveButton;
    protected Button _cancelButton;
    protected Button _loginButton;

    protected Label _titleLabel;
    protected Label _issueLabel;
    protected Label _dateLabel;
    protected Label _summaryLabel;
    protected Label _downloadSizeLabel;

    private Document _currentDocument;
    private DocumentExtendedDataSource _dataSource;
    /**
     * Fraction of the view height used by the reserved thumbnail area. refreshItems multiplies it
     * by getHeight(), so 0.6 with a 1000px height places that edge at 600px before the scaled 24
     * margin is added.
     */
    private float _bottom;
    /**
     * Zero-based page whose title and summary are shown once the document is downloaded. It is
     * reset to 0 whenever the document is not downloaded.
     */
    int _currentPageNumber;
    /**
     * Size seen at the last layout. onLayout fills tempLayoutSize, which is reused on every pass,
     * and compares the two so that only a real size change triggers layoutSubviews.
     */
    private Size lastLayoutSize = new Size(0,0);
    private final Size tempLayoutSize = new Size(0,0);


    /**
     * Dialog from the last archive press, kept so that a second press while it is showing does
     * nothing.
     */
    private AlertDialog activeDialog;
    /**
     * Passed to PPDocumentUtils.confirmArchive. It stays null until setArchiveDocumentAction is
     * called.
     */
    private Runnable _archiveDocumentAction = null;

    /**
     * Titles indexed by state 0 to 7: new, updated, authorising, downloading, processing,
     * downloaded, clearing and requires authorisation. buttonTitleForState indexes this list
     * directly, so a state must lie in that range.
     */
    private ArrayList<String> _buttonTitles;

    /**
     * When false, refreshButtons hides every button, the progress bar and the download size label,
     * whatever the document state is.
     */
    private boolean actionsEnabled = true;
    /**
     * All three constructors build the full set of children through initControl, using the theme's
     * Document.BackgroundColor.
     */
    public PPDocumentActionsView(Context context) {
        super(context);
        initControl();
    }

    public PPDocumentActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPDocumentActionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }


    void initControl() {
        initControl(PPTheme.currentTheme().colorForKey("Document.BackgroundColor"));
    }

    /**
     * Creates the five labels in the given colour, then the buttons. The addView order sets
     * drawing order, so the buttons and the progress bar added later sit above the labels.
     */
    void initControl(int color) {

        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }

        final PPTheme theme = PPTheme.currentTheme();

        _issueLabel = theme.labelWithName("Document.TitleLabel", 18, color);
        _dateLabel = theme.labelWithName("Document.DateLabel", 14, color);
        _titleLabel = theme.labelWithName("Document.PageTitleLabel", 14, color);
        _titleLabel.setGravity(Gravity.CENTER);

        _summaryLabel = theme.labelWithName("Document.DescriptionLabel", 14, color);
        // This four-line limit holds only until refreshItems replaces it with a limit that depends
        // on orientation and device type.
        _summaryLabel.setMaxLines(4);
        _summaryLabel.setGravity(Gravity.CENTER);

        _downloadSizeLabel = theme.labelWithName("Document.DownloadSizeLabel", 13, color);
        _downloadSizeLabel.setGravity(Gravity.CENTER);

        addView(_issueLabel);
        addView(_dateLabel);
        addView(_titleLabel);
        addView(_summaryLabel);
        addView(_downloadSizeLabel);

        setupButtons();

        // Before its first layout a view reports 0 by 0, so the first onLayout with a real size
        // differs from this value and triggers layoutSubviews.
        lastLayoutSize = new Size(getWidth(), getHeight());

    }

    private void setupButtons() {

        PPTheme theme = PPTheme.currentTheme();

        int buttonBackgroundColor = theme.colorForKey("Document.BackgroundColor");

        // Registers refreshAuthStatus by its method name, so that private method must keep this
        // name. destroy removes the registration.
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
        // Indexed by document state
        _buttonTitles = new ArrayList<>(Arrays.asList(PPStringUtils.get(R.string.pugpig_button_docview_new),
                PPStringUtils.get(R.string.pugpig_button_docview_updated),
                PPStringUtils.get(R.string.pugpig_button_docview_authorising),
                PPStringUtils.get(R.string.pugpig_button_docview_downloading),
                PPStringUtils.get(R.string.pugpig_button_docview_processing),
                PPStringUtils.get(R.string.pugpig_button_docview_downloaded),
                PPStringUtils.get(R.string.pugpig_button_docview_clearing),
                PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation)));


        // Every button starts at the origin with the theme's default size. refreshButtons later
        // sets the real frame of each visible button.
        Rect barButtonRect = new Rect(0, 0, theme.buttonWidth(), theme.buttonHeight());



        _primaryActionButton = theme.buttonWithName("Document.ActionButton", barButtonRect, buttonBackgroundColor);
        _subscribeButton = theme.buttonWithName("Document.SubscribeButton", barButtonRect, buttonBackgroundColor);
        _loginButton = theme.buttonWithName("Document.LoginButton", barButtonRect, buttonBackgroundColor);
        _previewButton = theme.buttonWithName("Document.PreviewButton", barButtonRect, buttonBackgroundColor);
        _archiveButton = theme.buttonWithName("Document.ArchiveButton", barButtonRect, buttonBackgroundColor);
        _cancelButton = theme.buttonWithName("Document.CancelButton", barButtonRect, buttonBackgroundColor);

        _downloadProgress = new PPProgressView(getContext());
        // Title for the downloading state
        String downloadProgressText = _buttonTitles.get(3);
        // The progress bar takes the action button's background colour, and its track uses the
        // highlight colour derived from that background, so it matches the button it covers.
        int downloadBkgrndColor = theme.colorForKey("Document.ActionButton.BackgroundColor");

        _downloadProgress.setCornerRadius((int)theme.buttonCornerRadius());
        _downloadProgress.setTrackImage(PPColorUtils.highlightColorForColor(downloadBkgrndColor));
        _downloadProgress.setGravity(Gravity.CENTER);
        _downloadProgress.setBackgroundColor(downloadBkgrndColor);
        _downloadProgress.setFont(theme.fontForKey("Document.ActionButton.Font"));
        _downloadProgress.setAllCaps(theme.booleanForKey("Document.ActionButton.AllCaps", true));
        // The text colour and elevation are copied from the already created primary button, so
        // that button must be built before these lines run.
        ColorStateList downloadProgressTextColors = _primaryActionButton.getTextColors();
        _downloadProgress.setTextColor(downloadProgressTextColors.getDefaultColor());
        _downloadProgress.setElevation(_primaryActionButton.getElevation());

        // The text is set only when the downloading title is non-empty; otherwise the progress
        // view keeps its default text.
        if (!TextUtils.isEmpty(downloadProgressText)) {
            _downloadProgress.setText(downloadProgressText);
        }

        ViewUtils.setViewFrame(_downloadProgress, barButtonRect);

        // Each listener acts on whatever _currentDocument holds at click time, not at setup time.
        _primaryActionButton.setOnClickListener(v -> primaryButtonPressed());
        _subscribeButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_subscribe));
        _subscribeButton.setOnClickListener(v -> subscribeButtonPressed());

        _loginButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_login));
        _loginButton.setOnClickListener(v -> loginButtonPressed());

        _previewButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_preview));
        _previewButton.setOnClickListener(v -> previewButtonPressed());

        _archiveButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_archive));
        _archiveButton.setOnClickListener(v -> archiveButtonPressed());

        _cancelButton.setText(PPStringUtils.get(R.string.pugpig_button_cancel));
        _cancelButton.setOnClickListener(v -> cancelButtonPressed());

        // The order of addView here does not decide button placement; refreshButtons places the
        // buttons in its own fixed order.
        addView(_primaryActionButton);
        addView(_subscribeButton);
        addView(_loginButton);
        addView(_previewButton);
        addView(_archiveButton);
        addView(_cancelButton);
        addView(_downloadProgress);

    }

    /**
     * Invoked through the auth change notification. It does not refresh at once but schedules
     * updateDescriptions, so price titles and login visibility are rebuilt on the deferred pass.
     */
    private void refreshAuthStatus() {
        updateDescriptionsAsync();
    }

    /**
     * Undoes the key observers added in setCurrentDocument and the notification observer added in
     * setupButtons; the view stays subscribed until this runs.
     */
    public void destroy() {
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "downloadProgress");
            _currentDocument.removeObserver(this, "dataSource");
        }
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    /**
     * All four control-event methods delegate here. sendActionsForControlEvents reports this view
     * as the sender, while sendActionsForControlEvent lets the caller name another sender.
     */
    private final Control.EventManager em = new Control.EventManager(this);

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    @Override
    public void addActionForControlEvents(Object target, String methodName, int controlEvents) {
        em.addActionForControlEvents(target, methodName, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String methodName, int controlEvents) {
        em.removeActionForControlEvents(target, methodName, controlEvents);
    }

    /**
     * The runnable is read on each archive press, so replacing it affects only later presses.
     */
    public void setArchiveDocumentAction(Runnable actionToInvoke) {
        _archiveDocumentAction = actionToInvoke;
    }

    /**
     * Preview calls download while the primary button calls purchase; both mark the request as
     * made by the user.
     */
    private void previewButtonPressed() {
        PPDocumentUtils.download(_currentDocument, PPDocumentUtils.RequestedBy.User);
    }


    private void primaryButtonPressed() {
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
    }

    /**
     * Archive button pressed by user. Asks the user to confirm archiving the current document.
     */
    private void archiveButtonPressed() {

        // isShowing lets a new confirmation open after the earlier dialog was dismissed, even
        // though its reference is still held.
        if (activeDialog != null && activeDialog.isShowing()) {
            return; // Already in the process of confirming with the user
        }

        activeDialog = PPDocumentUtils.confirmArchive(_currentDocument, _archiveDocumentAction);
    }

    private void subscribeButtonPressed() {
        // Starts the subscription flow without reference to the current document.
        PPPurchasesManager.sharedManager().buySubscription();

    }

    private void cancelButtonPressed() {
        PPDocumentUtils.cancelDownloading(currentDocument());
    }

    /**
     * Login using the standard login panel.
     */
    private void loginButtonPressed() {
        // Login is routed through the delegate's internal URL handling. The cast requires the
        // application delegate to be an AppDelegate.
        AppDelegate delegate = (AppDelegate) Application.delegate();
        delegate.routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
    }

    /**
     * Caches PPDocumentUtils.hasPreview for the current document. Only setCurrentDocument clears
     * the cache, so a state change on the same document reuses the stored answer.
     */
    private boolean currentDocumentHasPreview() {
        if (_currentDocumentHasPreview == null) {
            _currentDocumentHasPreview = PPDocumentUtils.hasPreview(_currentDocument);
        }
        return _currentDocumentHasPreview;
    }

    /**
     * The order of the checks decides the title. Busy states 2, 3, 4 and 6 come first and disable
     * the button. A downloaded document without a preview shows its downloaded title. An
     * unpurchased document that needs authorisation shows a price, or the state 7 title when no
     * price is known. States 0 and 1 show their own titles. For example, state 5 with a preview,
     * requiring authorisation and not purchased, reaches the third branch and shows the price.
     */
    private void refreshButton(Button button, Document document) {

        String title = null;
        // downloading, clearing, processing, authorising
        if (document.state() == 3 || document.state() == 6 || document.state() == 4 || document.state() == 2) {
            title = buttonTitleForState(document.state());
            button.setEnabled(false);
        } else if (document.state() == 5 && !PPDocumentUtils.hasPreview(document)) {
            title = buttonTitleForState(5);
            button.setEnabled(true);
        } else if (document.requiresAuthorisation() && !(document.isPurchased())) {
            title = PPPurchasesManager.sharedManager().priceStringForDocument(document);
            if (TextUtils.isEmpty(title)) {
                // "requires authorisation" title
                title = buttonTitleForState(7);
            }
            button.setEnabled(true);
        } else if ((document.state() == 0) || (document.state() == 1)) {
            title = buttonTitleForState(document.state());
            button.setEnabled(true);
        } else {
            // The enabled flag is not touched here, so it keeps the value set by the previous
            // call.
            title = "";
        }


        button.setText(title);
        button.setGravity(Gravity.CENTER);
    }

    /**
     * Works out visibility for every control from the document state and flags, then places the
     * visible buttons in one centred row at the bottom.
     */
    private void refreshButtons() {
        // We determine which buttons are required.
        boolean archiveButtonVisible = false;
        boolean cancelButtonVisible = false;
        boolean primaryButtonVisible = false;
        boolean previewButtonVisible = false;

        boolean showsSubscribeButtons = false;
        boolean loginVisible = false;
        boolean showZoomedInUI = true;

        if (_currentDocument != null) {

            // downloaded or updated
            archiveButtonVisible = _currentDocument.state() == 5 || _currentDocument.state() == 1;
            // The primary button is visible by default; only states 0 and 5 can hide it below.
            primaryButtonVisible = true;

            // Preview needs a document that requires authorisation, has a preview, has no
            // authorisation and is not purchased. The document must also not be downloaded,
            // downloading, authorising or processing.
            boolean actProps = _currentDocument.requiresAuthorisation() && currentDocumentHasPreview() && !_currentDocument.hasAuthorisation() && !_currentDocument.isPurchased()
                    && _currentDocument.state() != 5 && _currentDocument.state() != 3 && _currentDocument.state() != 2 && _currentDocument.state() != 4;

            previewButtonVisible = actProps;
            refreshButton(_primaryActionButton, _currentDocument);

            if (_currentDocument.state() == 0) {

                // In state 0, a document that requires authorisation gets the primary button only
                // if it is already purchased or can be bought on its own.
                if (_currentDocument.requiresAuthorisation()) {

                    if (_currentDocument.isPurchased() || PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument)) {
                        primaryButtonVisible = true;
                    } else {
                        primaryButtonVisible = false;
                    }
                } else {
                    primaryButtonVisible = true;
                }

            } else if (_currentDocument.state() == 5) {

                // In state 5 the primary button stays only for a previewed document that requires
                // authorisation, is not purchased and can be bought on its own.
                if (PPDocumentUtils.hasPreview(_currentDocument) && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased() && (PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument))) {
                    primaryButtonVisible = true;
                } else {
                    primaryButtonVisible = false;
                }

            }

            // downloading
            cancelButtonVisible = _currentDocument.state() == 3;
            // Subscribe visibility depends only on the purchases manager, but it can become true
            // only when a document is set.
            showsSubscribeButtons = PPPurchasesManager.sharedManager().canBuySubscription();

        }

        if (_currentDocument != null) {
            loginVisible = PPPurchasesManager.sharedManager().canLogin() && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased();
        }

        // For a document with a preview, login also requires that the document has no
        // authorisation.
        if (PPDocumentUtils.hasPreview(_currentDocument)) {
            loginVisible = (_currentDocument.requiresAuthorisation() && !_currentDocument.hasAuthorisation() && !_currentDocument.isPurchased()) && loginVisible;
        }


        // With page zoom disabled, a downloaded or updated document switches to the reduced UI.
        // All labels hide, and only the primary and cancel buttons can still show.
        if (!PPConfig.sharedConfig().enableCanZoomPages() && archiveButtonVisible) {
            showZoomedInUI = false;
        }

        boolean landscape = false;

        // Landscape is detected only on phones; tablets always follow the portrait label rules.
        if (!PPTheme.isTablet() && getWidth() > getHeight()) {
            landscape = true;
        }

        // In phone landscape the date and summary always hide, while the issue and download size
        // labels hide only when the archive button shows.
        _issueLabel.setVisibility((showZoomedInUI && (!landscape || !archiveButtonVisible)) ? View.VISIBLE : View.GONE);
        _dateLabel.setVisibility((showZoomedInUI && !landscape) ? View.VISIBLE : View.GONE);
        _summaryLabel.setVisibility((showZoomedInUI && !landscape) ? View.VISIBLE : View.GONE);
        _downloadSizeLabel.setVisibility((showZoomedInUI && (!landscape || !archiveButtonVisible)) ? View.VISIBLE : View.GONE);
        _titleLabel.setVisibility(showZoomedInUI ? View.VISIBLE : View.GONE);

        if (actionsEnabled) {

            _previewButton.setVisibility(previewButtonVisible && showZoomedInUI ? View.VISIBLE : View.GONE);
            // In the reduced UI the primary button shows even when the state rules above hid it.
            _primaryActionButton.setVisibility(primaryButtonVisible || !showZoomedInUI ? View.VISIBLE : View.GONE);
            _downloadProgress.setVisibility((cancelButtonVisible && showZoomedInUI) ? View.VISIBLE : View.GONE);
            _archiveButton.setVisibility((archiveButtonVisible && showZoomedInUI) ? View.VISIBLE : View.GONE);
            _cancelButton.setVisibility(cancelButtonVisible ? View.VISIBLE : View.GONE);
            _subscribeButton.setVisibility((showsSubscribeButtons && showZoomedInUI) ? View.VISIBLE : View.GONE);
            _loginButton.setVisibility(loginVisible && showZoomedInUI ? View.VISIBLE : View.GONE);

            // previewButtonVisible can only be true when a document is set, so _currentDocument is
            // non-null here. An updated document, state 1, labels its preview button with the
            // updated title.
            if (_previewButton.getVisibility() == View.VISIBLE && _currentDocument.state() == 1)
                _previewButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_button_docview_updated));
            else {
                _previewButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_button_docview_preview));
            }

        } else {
            // The disabled path also hides the download size label but leaves the other labels as
            // they were set above.
            _previewButton.setVisibility(GONE);
            _primaryActionButton.setVisibility(GONE);
            _downloadProgress.setVisibility(GONE);
            _archiveButton.setVisibility(GONE);
            _cancelButton.setVisibility(GONE);
            _subscribeButton.setVisibility(GONE);
            _loginButton.setVisibility(GONE);
            _downloadSizeLabel.setVisibility(GONE);
        }

        PPTheme theme = PPTheme.currentTheme();

        // Position the visible buttons from left to right in this view
        ArrayList<Button> buttonsArray = new ArrayList<>();
        if (_previewButton.getVisibility() == VISIBLE) {
            buttonsArray.add(_previewButton);
        }
        if (_primaryActionButton.getVisibility() == VISIBLE) {
            buttonsArray.add(_primaryActionButton);
        }
        if (_subscribeButton.getVisibility() == VISIBLE) {
            buttonsArray.add(_subscribeButton);
        }
        if (_loginButton.getVisibility() == VISIBLE) {
            buttonsArray.add(_loginButton);
        }
        if (_archiveButton.getVisibility() == VISIBLE) {
            buttonsArray.add(_archiveButton);
        }
        if (_cancelButton.getVisibility() == VISIBLE) {
            buttonsArray.add(_cancelButton);
        }
        float buttonWidth = theme.buttonWidth();
        float buttonHeight = theme.buttonHeight();

        int numberOfVisibleButtons = buttonsArray.size();
        float spaceBetweenButtons = theme.buttonSpacing();

        // We do want to space evenly around the controls
        float totalSpace = buttonWidth * numberOfVisibleButtons + (numberOfVisibleButtons > 0 ? numberOfVisibleButtons - 1 : 0) * spaceBetweenButtons;

        // Centring the row: a width of 1000 gives 500 − 320 = 180 as the x of the first button.
        float offset = 0.5f * getWidth() - 0.5f * totalSpace;

        if (offset < 0) {

            // When the row is too wide, the buttons shrink to fit with one spacing on each side.
            // Three buttons in a 500-wide view give floor((500 − 40 − 40) / 3) = 140, so they sit
            // at 20, 180 and 340, and the last one ends at 480.
            buttonWidth = (float) Math.floor((getWidth() - 2.0f * spaceBetweenButtons - (numberOfVisibleButtons - 1) * spaceBetweenButtons) / numberOfVisibleButtons);
            offset = spaceBetweenButtons;
        }

        // The row sits documentButtonsSpace above the bottom edge. The navigation bar height is
        // subtracted only when width ≤ height.
        float y = getHeight() - theme.documentButtonsSpace() - buttonHeight - (getWidth() <= getHeight() ? PPWindowUtils.getNavigationBarHeight() : 0);

        final Rect buttonRect = new Rect(offset, y, buttonWidth, buttonHeight);


        for (Button button : buttonsArray) {
            ViewUtils.setViewFrame(button, buttonRect);
            if (button == _primaryActionButton) {
                // The progress bar takes the primary button's frame so that it covers that button
                // exactly.
                ViewUtils.setViewFrame(_downloadProgress, buttonRect);
            }
            button.invalidate();
            // Moving along uses the possibly shrunk width, so the shrunk row keeps its side
            // margins.
            buttonRect.origin.x += buttonRect.size.width + theme.buttonSpacing();
        }
    }

    private String buttonTitleForState(int state) {
        return _buttonTitles.get(state);
    }

    /**
     * Runs on size changes. refreshItems is scheduled directly and also runs at the end of
     * updateDescriptions.
     */
    private void layoutSubviews() {

        updateDescriptionsAsync();

        refreshItemsAsync();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Check for size updates
        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();
        // Copying the fields into lastLayoutSize, rather than replacing the object, avoids an
        // allocation on every layout.
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            layoutSubviews();
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }

    }

    /**
     * Places the issue and date labels from the top of the toolbar downward, then the page title
     * and summary below the reserved area. The download size label is anchored just above the
     * buttons, and the method ends by calling refreshButtons.
     */
    void refreshItems() {
        PPTheme theme = PPTheme.currentTheme();
        // Once the issue and date labels would reach past this scaled 189 height, they move below
        // the reserved thumbnail area.
        final float heightTolerance = theme.scaleToDisplayDensity(189f);
        final float bottom = getHeight() * ( _bottom) + theme.scaleToDisplayDensity(24f);
        final float maxWidth = getWidth()  - 2f * theme.outerGutter();

        // The height of "Tj" times 1.1 is used as a one-line height cap, so the issue, date, title
        // and download size labels are each measured as a single line.
        final float finalLineHeight = PPStringUtils.stringSizeWithLabel("Tj", _issueLabel, new Size(maxWidth, 1000)).height * 1.1f;

        Size theIssueStringSize = PPStringUtils.stringSizeWithLabel(_issueLabel.getText(), _issueLabel, new Size(maxWidth, finalLineHeight));
        Size theDateStringSize = PPStringUtils.stringSizeWithLabel(_dateLabel.getText(), _dateLabel, new Size(maxWidth, finalLineHeight));
        Size theDocumentTitleStringSize = PPStringUtils.stringSizeWithLabel(_titleLabel.getText(), _titleLabel, new Size(maxWidth, finalLineHeight));
        Size theDocumentDownloadSizeStringSize = PPStringUtils.stringSizeWithLabel(_downloadSizeLabel.getText(), _downloadSizeLabel, new Size(maxWidth, finalLineHeight));

        float padding = theme.actionsViewSpacing();

        Context parent = getContext();
        int top = 0;
        // The top offset is the toolbar height when the context is a ContentViewController with a
        // toolbar, and 0 otherwise.
        if (parent instanceof ContentViewController) {
            ViewGroup toolbar = ((ContentViewController) parent).toolbar();
            if (toolbar != null) {
                top = toolbar.getHeight();
            }
        }

        final float edgeInset = theme.outerGutter();

        float labelTop = top + theme.scaleToDisplayDensity(8f) + padding;

        float indent = 0f;
        // For example, with labelTop at 80, a date height of 40 and an issue height of 80, the
        // total of 200 is above 189, so the labels start at bottom + 3 × padding.
        labelTop = theDateStringSize.height + labelTop + theIssueStringSize.height > heightTolerance ? bottom + 3f * padding : labelTop;
        labelTop += indent;

        final Rect issueLabelFrame = new Rect(edgeInset, labelTop, theIssueStringSize.width, theIssueStringSize.height);
        ViewUtils.setViewFrame(_issueLabel, issueLabelFrame);
        // The next y is read back from the laid-out issue label rather than from the computed
        // frame.
        labelTop = _issueLabel.getTop() + _issueLabel.getHeight() + indent;

        final Rect dateLabelFrame = new Rect(edgeInset, labelTop, theDateStringSize.width, theDateStringSize.height);
        ViewUtils.setViewFrame(_dateLabel, dateLabelFrame);
        float dateEndY = _dateLabel.getTop() + _dateLabel.getHeight() + indent;

        float docTitleWidth = theDocumentTitleStringSize.width;

        // gap is the left edge that centres the page title horizontally.
        float gap = 0.5f * getWidth() - 0.5f * docTitleWidth;

        // A date that ends above the reserved area is pushed below it, by 2 paddings in landscape
        // and 4 in portrait; documentButtonsSpace is then subtracted in both cases.
        dateEndY = (dateEndY < bottom
                ? (bottom + (getWidth() > getHeight() ? 2f : 4f) * padding)
                : dateEndY) - theme.documentButtonsSpace();

        // An empty title keeps its old frame and does not advance dateEndY.
        if (_titleLabel.getText() != null && !_titleLabel.getText().equals("")) {
            Rect titleLabelFrame = new Rect(gap, dateEndY, docTitleWidth, theDocumentTitleStringSize.height);
            ViewUtils.setViewFrame(_titleLabel, titleLabelFrame);
            dateEndY += _titleLabel.getHeight();
            dateEndY += indent;
        }
        boolean tablet = PPTheme.isTablet();
        int summaryMaxLines;
        if (tablet) {
            // Summary line limits are 2 or 3 for tablet landscape (fewer when download size text
            // is present) and 6 for tablet portrait. On a phone they are 1 in landscape, and 3 or
            // 4 in portrait.
            summaryMaxLines = getWidth() > getHeight() ? (theDocumentDownloadSizeStringSize.height > 0 ? 2 : 3) : 6;
        } else {
            summaryMaxLines = (getWidth() > getHeight() ? 1 :
                    (theDocumentDownloadSizeStringSize.height > 0 ? 3 : 4));
        }
        _summaryLabel.setMaxLines(summaryMaxLines);

        // The summary spans 70% of the width and is centred; a width of 1000 gives 700 starting at
        // x = 150.
        float summaryTextWidth = getWidth() * 0.7f;
        Size summarySize = PPStringUtils.stringSizeWithLabel(_summaryLabel.getText(), _summaryLabel,
                new Size(summaryTextWidth, 2.1474836E9f));

        // Despite its name, this is the summary's top edge, placed 5 below the title in landscape
        // and 10 in portrait.
        float summaryBottom = dateEndY + theme.scaleToDisplaySize(getWidth() > getHeight() ? 5f : 10f);
        float summaryLeft = getWidth() * 0.5f - summaryTextWidth * 0.5f;
        Rect summaryFrame = new Rect(summaryLeft, summaryBottom, summaryTextWidth, summarySize.height);
        ViewUtils.setViewFrame(_summaryLabel, summaryFrame);

        float downloadLabelWidth = theDocumentDownloadSizeStringSize.width;
        float downloadLabelHeight = theDocumentDownloadSizeStringSize.height;
        float downloadLabelLeft = getWidth() * 0.5f - 0.5f * downloadLabelWidth;
        float downloadLabelBottom = getHeight() - theme.buttonHeight() - theme.documentButtonsSpace();
        // The label's top is 1.5 of its heights above the line, so a height of 20 and a line at
        // 900 give a label from 870 to 890.
        Rect downloadLabelFrame = new Rect(downloadLabelLeft, downloadLabelBottom - 1.5f * downloadLabelHeight, downloadLabelWidth, downloadLabelHeight);
        ViewUtils.setViewFrame(_downloadSizeLabel, downloadLabelFrame);

        refreshButtons();
    }

    /**
     * Runs through its method name from updateDescriptionsAsync. A downloaded document with a data
     * source shows the current page's title and summary; otherwise the document description is
     * shown.
     */
    void updateDescriptions() {

        if (dataSource() != null && PPDocumentUtils.isDownloaded(currentDocument())) {

            int page = _currentPageNumber;

            // A page outside the data source's range leaves the previous title and summary in
            // place.
            if (page >= 0 && page < dataSource().numberOfPages()) {
                _titleLabel.setText(dataSource().titleForPageNumber(_currentPageNumber));
                _summaryLabel.setText(dataSource().summaryForPageNumber(_currentPageNumber));
            }
            _downloadSizeLabel.setVisibility(GONE);
        } else {
            // Without downloaded data the page resets to 0 and the title is cleared.
            _currentPageNumber = 0;
            _titleLabel.setText("");
            _summaryLabel.setText(_currentDocument != null ? _currentDocument.description() : "");
            _downloadSizeLabel.setVisibility(VISIBLE);
        }

        refreshItems();
    }

    /**
     * Both deferred calls name their target method as a string, so renaming updateDescriptions or
     * refreshItems would break them.
     */
    public void updateDescriptionsAsync() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateDescriptions" , null, 0.1f);
    }

    private void refreshItemsAsync() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshItems" , null, 0.1f);
    }

    public void setReservedThumbnailAreaWithTop(float top) {
        _bottom = top;
    }

    private Document currentDocument() {
        return _currentDocument;
    }

    /**
     * The new document is used right away, so it must not be null. Passing the document already
     * set does nothing.
     */
    public void setCurrentDocument(Document currentDocument) {
        if (currentDocument != _currentDocument) {

            // Clears the cached preview answer so that currentDocumentHasPreview asks again for
            // the new document.
            _currentDocumentHasPreview = null;
            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "downloadProgress");
                _currentDocument.removeObserver(this, "dataSource");
            }

            _currentDocument = currentDocument;

            _currentDocument.addObserver(this, "state", 0, null);
            _currentDocument.addObserver(this, "downloadProgress", 0, null);
            _currentDocument.addObserver(this, "dataSource", 0, null);

            // The primary button title updates immediately; the rest of the view waits for the
            // deferred updateDescriptions.
            refreshButton(_primaryActionButton, _currentDocument);

            _issueLabel.setText(currentDocument.name());

            String dateText = null;
            // A subtitle category, when present, replaces the formatted issue date.
            String documentSubtitle = _currentDocument.categoryWithScheme("http://schema.pugpig.com/subtitle");
            if (documentSubtitle != null) {
                dateText = documentSubtitle;
            } else {
                // The date is formatted as day, full month name and year, using the UK locale.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
                dateText = sdf.format(currentDocument.issueDate());
            }
            _dateLabel.setText(dateText);

            String vendorDownloadSize = _currentDocument.categoryWithScheme("http://schema.pugpig.com/download_size");

            _downloadSizeLabel.setText(vendorDownloadSize);

            updateDescriptionsAsync();
        }
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        if (currentPageNumber != _currentPageNumber) {
            // The comparison runs before clamping, so passing −1 while the page is 0 still stores
            // 0 and schedules an update.
            _currentPageNumber = currentPageNumber < 0 ? 0 : currentPageNumber;
            updateDescriptionsAsync();
        }
    }

    private DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    /**
     * Setting the data source does not refresh the view; the next updateDescriptions reads it.
     */
    public void setDataSource(DocumentExtendedDataSource _dataSource) {
        this._dataSource = _dataSource;
    }

    /**
     * Key-value callback for the three keys observed in setCurrentDocument; any other key is
     * ignored. Progress goes straight to the bar, while state and data source changes take the
     * deferred path.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

        switch (keyPath) {
            case "state":
            case "dataSource":
                updateDescriptionsAsync();
                break;
            case "downloadProgress":
                _downloadProgress.setProgress(_currentDocument.downloadProgress());
                break;
        }
    }

    /**
     * null means the answer has not been computed for the current document yet.
     */
    private Boolean _currentDocumentHasPreview = null;


    /**
     * Only an actual change refreshes the buttons. Labels other than the download size label keep
     * the visibility that refreshButtons computes.
     */
    public void enableActions(boolean enabled) {
        if (actionsEnabled != enabled) {
            actionsEnabled = enabled;
            refreshButtons();
        }
    }
}
