/*
 * Runs the storefront screen, which lists documents, lets the user filter and search them, and
 * shows banner, hero and inline promo slots between them. init runs setup, which assigns the
 * shared document manager and the app delegate and registers for notifications, so it must run
 * before viewDidLoad, which reads the app delegate. viewDidLoad then wires the picker, the filter
 * manager and the toolbars, and restores the saved position and filter. Each refresh goes from
 * refreshDocumentPicker, which fades out a list that no longer matches, to
 * refreshDocumentPickerImpl, which sets the documents and promos. The static _animateRefresh flag
 * and the _documentViews list connect a refresh to the render callback that fades in the newly
 * drawn views.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.BottomNavigationView;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPAnimation;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as the picker's delegate, the promo slot manager's delegate, the host for popovers and the
 * back-press handler, and also receives the picker, filter, notification and reachability
 * callbacks named by string below.
 */
public class DocumentPickerViewController extends AppCompatViewController implements DocumentPickerDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler {

    private PPDocumentPicker _docPicker;
    private ImageView _backgroundImage;
    private Document _selectedDocument;
    private DocumentManager _documentManager;
    /**
     * Holds the views drawn during the current refresh plus the hero and promo slot views.
     * refreshDocumentPickerImpl replaces it with a new list, refreshDocumentPicker fades its views
     * out, and documentPickerWillRenderDocument fades them in.
     */
    private ArrayList<View> _documentViews;
    /**
     * Last filter index committed by filterClicked. It is restored when a tapped filter turns out
     * to hold a single pinned document that is opened directly instead.
     */
    private int previousFilterIndex = 0;
    /**
     * Static, so every instance shares it. While it is true, documentPickerWillRenderDocument
     * collects rendered views for the fade-in.
     */
    private static boolean _animateRefresh;
    /**
     * Either the filter bar or the drawer's filter menu, depending on the Picker.ShowFilterBar
     * theme key.
     */
    private PPDocumentPickerFilterManager _activeFilterManager;
    private PPToolbar _toolbar;
    private AppDelegate _appDelegate;
    private DrawerLayout _filtersDrawer;
    private PPSearchToolbar _searchToolbar;
    /**
     * Set while this controller is registered with NetworkReachability, so the observer is added
     * at most once and is removed on unload only if it was added.
     */
    private boolean _observingNetwork;
    private PPPopoverManager popoverManager;
    private View _container;

    public DocumentPickerViewController() {
        // Passes the layout resource that every findViewById call below depends on.
        super(R.layout.documentpickerview);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        final PPTheme theme = PPTheme.currentTheme();

        _container = findViewById(R.id.container);

        // Popovers are attached to the popoversContainer view inside this layout.
        popoverManager = new PPPopoverManager(this, (ViewGroup)findViewById(R.id.popoversContainer));
        _filtersDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Goes through setDocPicker so the long-press handler gets installed when the context menu
        // title string is non-empty.
        setDocPicker((PPDocumentPicker)findViewById(R.id.documentPicker));

        // One delegate shared by the main toolbar and the drawer toolbar. "filtermenu" opens the
        // drawer from its start edge, "search" shows the search toolbar, and any other icon name
        // returns false as not handled here.
        PPToolbarDelegate toolbarDelegate = new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                switch (iconName) {
                    case "filtermenu":
                        if (_filtersDrawer != null)
                            _filtersDrawer.openDrawer(GravityCompat.START);
                        return true;
                    case "search":
                        return showSearch();
                }
                return false;
            }
        };

        final PPFilterBar filterBar = (PPFilterBar)findViewById(R.id.filtersToolbar);

        // With the theme key missing, the filter bar is used and the drawer is locked closed so it
        // cannot be swiped open. Otherwise the bar is hidden, the drawer's menu becomes the filter
        // manager, and its toolbar gets the same delegate.
        if (theme.booleanForKey("Picker.ShowFilterBar", true)) {
            setFilterManager(filterBar);
            _filtersDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        else {
            filterBar.setVisibility(View.GONE);
            setFilterManager((PPDocumentPickerFilterManager)findViewById(R.id.filtersMenu));

            PPToolbar filtersMenuToolbar = findViewById(R.id.filtersMenuToolbar);
            filtersMenuToolbar.setDelegate(toolbarDelegate);
        }

        setToolbar((PPToolbar)findViewById(R.id.documentPickerToolbar));
        toolbar().setDelegate(toolbarDelegate);

        // An empty title string makes the toolbar show the logo drawable instead of text.
        String toolbarTitle = PPStringUtils.get(R.string.pugpig_title_docpicker_toolbar);
        if(!TextUtils.isEmpty(toolbarTitle)) {
            toolbar().setTitle(toolbarTitle);
        }
        else
            toolbar().setLogo(R.drawable.logo);

        setBackgroundImage((ImageView)findViewById(R.id.documentPickerBackground));
        resetToolbarIcons();

        view().setBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));
        // A resource id of 0 from the theme means no background image is applied.
        if (theme.imageForKey("Picker.BackgroundImage") != 0)
            backgroundImage().setImageResource(theme.imageForKey("Picker.BackgroundImage"));

        // Paired with popDelegate in viewDidUnload.
        PromoSlotsManager.sharedInstance().pushDelegate(this);

        docPicker().setDelegate(this);

        // Filters are added before the index lookups below, which read them through
        // filterIndexForDisplayName and documentsForFilterIndex.
        appDelegate().addFiltersToManager(filterManager());

        docPicker().restorePosition(appDelegate().docPickerPosition());

        // When the restored position selects no document, the saved "location" offset is used to
        // scroll the picker instead.
        setSelectedDocument(docPicker().selectedDocument());
        if (docPicker().selectedDocument() == null && appDelegate().docPickerPosition() != null && appDelegate().docPickerPosition().objectForKey("location") != null)
            docPicker().setContentOffset((Point)appDelegate().docPickerPosition().objectForKey("location"));

        // A pending filter name takes precedence over the saved index; an unknown name (-1) keeps
        // the saved index. The name is cleared so it applies only once. Example: saved index 2 and
        // an unmatched name give 2.
        int filterIndex = _appDelegate.docPickerFilterIndex();
        if (!TextUtils.isEmpty(_appDelegate.docPickerFilterName())) {
            int indexForName = _activeFilterManager.filterIndexForDisplayName(_appDelegate.docPickerFilterName());
            if (indexForName == -1)
                indexForName = filterIndex;
            filterIndex = indexForName;

            _appDelegate.setDocPickerFilterName(null);
        }

        // A restored selection that is not in the chosen filter resets the picker to filter 0.
        if (_selectedDocument != null && !filterManager().documentsForFilterIndex(filterIndex).contains(_selectedDocument))
            filterIndex = 0;

        filterManager().setCurrentFilterIndex(filterIndex);

        // These callbacks are referred to by method name strings, so renaming those methods breaks
        // this wiring.
        docPicker().addActionForControlEvents(this, "documentSelectionChanged", 2);
        docPicker().addActionForControlEvents(this, "documentPrimaryActionTriggered", 1024);
        filterManager().addActionForControlEvents(this, "filterClicked", 2);

        _searchToolbar = (PPSearchToolbar)findViewById(R.id.searchToolbar);
        // Only text changes filter the list; startSearch does nothing.
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void startSearch(String term) {

            }

            @Override
            public void searchTextChanged(String term) {
                searchDocuments(term);
            }
        });

        // The search toolbar's back icon is the only icon it handles, and it closes search.
        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                switch (iconName) {
                    case "back":
                        return hideSearch();
                }
                return false;
            }
        });
        // Copies the main toolbar's colours so the search bar matches it when it replaces the main
        // toolbar.
        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());

        // The first refresh is posted 200 ms later on the main thread instead of running inside
        // viewDidLoad.
        new Handler(Looper.getMainLooper()).postDelayed(() -> refreshDocumentPicker(), 200);
    }

    @Override
    public void viewDidUnload() {
        // Saves the position first, because setPickerPosition does nothing once the picker is
        // cleared below.
        setPickerPosition();

        if (_observingNetwork)
            NetworkReachability.removeObserver(this);

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);
        PromoSlotsManager.sharedInstance().popDelegate(this);

        // setDocPicker(null) destroys the current picker.
        setDocPicker(null);
        setBackgroundImage(null);
        setFilterManager(null);

        if(popoverManager != null)
            popoverManager.destroyAll();

        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        if(docPicker() != null)
            Dispatch.performSelectorAfterDelay(docPicker(), "requestLayout", null, 0.1f);

        KGAnalyticsManager.sharedInstance().setScreenStorefront();
    }

    @Override
    public void viewWillDisappear()
    {
        super.viewWillDisappear();
    }

    private boolean hideSearch() {
        // Passing null restores the full document list for the current filter before the search
        // bar is hidden and its text cleared.
        searchDocuments(null);
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the container's window token.
        imm.hideSoftInputFromWindow(_container.getWindowToken(), 0);
        _searchToolbar.setVisibility(View.GONE);
        _searchToolbar.setSearchText("");
        return true;
    }


    /**
     * Shows the search bar, focusing the field only when it is empty so a term already typed is
     * kept.
     */
    private boolean showSearch() {
        _searchToolbar.setVisibility(View.VISIBLE);

        // Reads the EditText as the first child of the search toolbar's third child, so this
        // depends on that view hierarchy staying the same.
        LinearLayout layout = (LinearLayout)_searchToolbar.getChildAt(2);
        EditText text = (EditText)layout.getChildAt(0);
        if(text == null || text.getText() == null || text.getText().length() == 0)
            _searchToolbar.takeFocus();
        else
            _searchToolbar.clearFocus();

        return true;
    }

    @Override
    public String presentPopover(Fragment popover, FrameLayout.LayoutParams layoutParams, String title) {
        // Returns the popover id that destroyPopover and hidePopover take.
        return popoverManager.present(popover, layoutParams, title);
    }

    @Override
    public void destroyPopover(String popoverId) {
        popoverManager.destroy(popoverId);
    }

    @Override
    public void hidePopover(String popoverId) {
        popoverManager.hide(popoverId);
    }

    private AppDelegate appDelegate() {
        return _appDelegate;
    }

    private ImageView backgroundImage()
    {
        return _backgroundImage;
    }

    private void setBackgroundImage(ImageView _backgroundImage)
    {
        this._backgroundImage = _backgroundImage;
    }

    private PPDocumentPicker docPicker()
    {
        return _docPicker;
    }

    /**
     * Replacing the picker destroys the previous one; setting the same instance again does
     * nothing.
     */
    private void setDocPicker(PPDocumentPicker _docPicker)
    {
        if(this._docPicker != _docPicker) {
            if(this._docPicker != null)
                this._docPicker.destroy();

            this._docPicker = _docPicker;

            // The long-press actions dialog is installed only when the context menu title string
            // is non-empty.
            if (this._docPicker != null && PPStringUtils.get(R.string.pugpig_title_docpicker_contextmenu).length() > 0)
                this._docPicker.setCoverLongClick(new RunnableWith<Document>() {
                    @Override
                    public void run(Document issue) {
                        PPDocumentUtils.actionsDialog(issue, new RunnableWith<Document>() {
                            @Override
                            public void run(Document param) {
                                // After an action from the dialog, the list is rebuilt only when
                                // the downloaded filter is current.
                                final PPDocumentFilter filter = filterManager().currentFilter();
                                if (filter instanceof PPDownloadedDocumentFilter)
                                    refreshDocumentPickerImpl();
                            }
                        });
                    }
                });
        }
    }

    private PPDocumentPickerFilterManager filterManager() {
        return _activeFilterManager;
    }

    private void setFilterManager(PPDocumentPickerFilterManager filterManager) {
        _activeFilterManager = filterManager;
    }

    private DocumentManager documentManager()
    {
        return _documentManager;
    }

    private void setDocumentManager(DocumentManager _documentManager)
    {
        this._documentManager = _documentManager;
    }

    private PPToolbar toolbar() {
        return _toolbar;
    }

    private void setToolbar(PPToolbar toolbar) {
        this._toolbar = toolbar;
    }

    /**
     * Called from init. The notification observers name the methods refreshAuthStatus and
     * refreshDocumentPicker; viewDidUnload removes them.
     */
    private void setup()
    {
        setDocumentManager(DocumentManager.sharedManager());
        _appDelegate = (AppDelegate)Application.delegate();

        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "refreshDocumentPicker", "PPDocumentSetChanged", null);
        setOnBackPressedHandler(this);
    }

    @Override
    public void init()
    {
        super.init();
        this.setup();
        // Applies the orientation lock configured under the theme's Picker.LockOrientation key.
        PPTheme.currentTheme().setOrientation(this, "Picker.LockOrientation");
    }

    @Override
    public boolean hasHandledBackPress() {
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            this.getSupportFragmentManager().popBackStack();
        }
        else if (_searchToolbar != null && _searchToolbar.getVisibility() == View.VISIBLE) {
            hideSearch();
        }
        else {
            appDelegate().closeApp();
        }
        return true;
    }

    @Override
    public void didReceiveMemoryWarning()
    {
        PPLog.Log("DPVC: didReceiveMemoryWarning");
        super.didReceiveMemoryWarning();
    }

    /**
     * Rebuilds every promo group, including hero and inline slots, and then rebuilds the document
     * list directly, without the fade-out.
     */
    public void promoSlotsChanged() {
        updatePromoSlots(true);
        refreshDocumentPickerImpl();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    /**
     * A promo with filter keys is shown only when the current filter's internal name is among
     * them. Null keys or no current filter skip that check, and the promo slot manager makes the
     * final decision.
     */
    private boolean shouldShowPromo(final PromoSlot promo) {
        if (promo.filterKeys() != null) {
            final PPDocumentFilter filter = filterManager().currentFilter();
            if (filter != null && !promo.filterKeys().contains(filter.internalName()))
                return false;
        }
        return PromoSlotsManager.sharedInstance().shouldShowPromo(promo);
    }

    /**
     * Banner promos are always refreshed. The previous hero and slot views are removed from
     * _documentViews and cleared. With topLevel true, the first eligible hero promo and every
     * eligible promo with no placement are set and their views added back. Search passes false, so
     * results show without hero or inline slots.
     */
    private void updatePromoSlots(boolean topLevel) {
        if (docPicker() == null) return;
        final PromoSlotsManager rbs = PromoSlotsManager.sharedInstance();
        final ArrayList<PromoSlot> bannerPromos = rbs.promosWithBlock(new Predicate<PromoSlot>() {
            @Override
            public boolean test(PromoSlot item) {
                return "banner".equals(item.placement()) && shouldShowPromo(item);
            }
        });
        docPicker().setBannerPromos(bannerPromos);
        if (documentViews() != null) {
            if (docPicker().heroPromo() != null)
                documentViews().remove(docPicker().heroPromo());
            if (docPicker().promoSlots() != null)
                documentViews().removeAll(docPicker().promoSlots());
        }

        // Raised while promos are swapped and lowered again at the end of this method.
        _animateRefresh = true;
        docPicker().setHeroPromo(null);
        docPicker().setPromoSlots(null);

        if (topLevel) {
            final ArrayList<PromoSlot> heroPromos = rbs.promosWithPlacement("hero");
            PromoSlot heroPromo = null;
            if (heroPromos != null) {
                for (final PromoSlot p : heroPromos) {
                    if (shouldShowPromo(p)) {
                        heroPromo = p;
                        break;
                    }
                }
            }
            docPicker().setHeroPromo(heroPromo);

            final ArrayList<PromoSlot> de = rbs.promosWithBlock(new Predicate<PromoSlot>() {
                @Override
                public boolean test(PromoSlot item) {
                    return item.placement() == null && shouldShowPromo(item);
                }
            });
            docPicker().setPromoSlots(de);
            if (documentViews() != null) {
                if (docPicker().heroPromo() != null)
                    documentViews().add(docPicker().heroPromo());
                if (docPicker().promoSlots() != null)
                    documentViews().addAll(docPicker().promoSlots());
            }
        }
        _animateRefresh = false;
    }

    /**
     * Case-insensitive substring match on name or description, within the current filter's
     * documents. For example, "spring" matches a document named "Spring Issue".
     */
    private void searchDocuments(String filter) {
        // Ignore search if there is no filter manager
        if(filterManager() == null)
            return;

        if (filter != null && !filter.isEmpty()) {
            ArrayList<Document> documentsForCategory = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
            String filterLower = filter.toLowerCase();
            ArrayList<Document> filteredDocuments = new ArrayList<>();
            for (Document doc:  documentsForCategory) {
                if (doc.name().toLowerCase().contains(filterLower) || doc.description().toLowerCase().contains(filterLower))
                    filteredDocuments.add(doc);
            }

            // Redraws only when the result differs from what the picker already shows, so
            // keystrokes that leave the result unchanged cost no refresh; results start scrolled
            // to the top.
            if (!PPArrayUtils.arraysAreEqual(filteredDocuments, docPicker().documents())) {
                updatePromoSlots(false);
                refreshDocumentPickerImpl(null, filteredDocuments);
                docPicker().setContentOffset(new Point(0, 0));
            }
        }
        else
            refreshDocumentPickerImpl();
    }

    /**
     * Reachability callback registered in refreshDocumentPickerImpl. It unregisters itself and
     * clears the flag so a later empty offline refresh can register again, then asks the app
     * delegate to refresh documents.
     */
    private void updateConnectivity() {
        _observingNetwork = false;
        NetworkReachability.removeObserver(this);
        _appDelegate.refreshDocumentsAndDownload(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Intentionally does not call the super method
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the "storefront" tab only when this layout has a bottom navigation bar.
        final BottomNavigationView bar = (BottomNavigationView)findViewById(R.id.navigationbar);
        if(bar != null)
           bar.setSelectedTab("storefront");
    }

    @Override
    public void willRotateToInterfaceOrientation(final int orientation)
    {
        super.willRotateToInterfaceOrientation(orientation);
        // Resizes the container for the system bars in the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, orientation);
    }

    public void viewDidDisappear() {
        super.viewWillDisappear();
    }

    /**
     * Runs when the auth state changes: promos, toolbar icons and the document list can all depend
     * on it.
     */
    private void refreshAuthStatus() {
        promoSlotsChanged();
        resetToolbarIcons();
        refreshDocumentPicker();
    }

    private void resetToolbarIcons() {
        if (toolbar() != null) {
            // The global search icon is valid only when a global search can be performed.
            toolbar().setIconValidity("globalsearch", GlobalSearchViewController.canPerformGlobalSearch());
            toolbar().resetIcons();
        }
    }

    private ArrayList<View> documentViews()
    {
        return _documentViews;
    }

    private void setDocumentViews(ArrayList<View> _documentViews)
    {
        this._documentViews = _documentViews;
    }

    /**
     * While _animateRefresh is set, collects each rendered view. When the last document in the
     * picker's list renders, it fades in all collected views in sorted order, stops collecting and
     * clears the selection.
     */
    public void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View view, float ratio) {
        if (_animateRefresh) {
            if (docPicker() != null) {
                documentViews().add(view);

                final ArrayList<Document> documents = docPicker().documents();
                if (documents != null && documents.indexOf(document) == documents.size() - 1) {
                    animateViewsIn(orderedViews());
                    _animateRefresh = false;
                    setSelectedDocument(null);
                }
            }
        }
    }

    private void setSelectedDocument(Document document) {
        _selectedDocument = document;
    }

    /**
     * Only visible views whose bounds intersect the picker fade in, and the selected document's
     * view is skipped. Each later view waits 0.15 s more: the first starts at 0.15 s, the second
     * at 0.30 s, the third at 0.45 s.
     */
    private void animateViewsIn(ArrayList<View> views) {
        int index = 1;
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            Rect bounds = PPViewUtils.convertRect(docPicker(), new Rect(0, 0, v.getWidth(), v.getHeight()), v);
            boolean shouldAnimate = v.getVisibility() == View.VISIBLE && PPViewUtils.rectIntersectsRect(new Rect(0, 0, docPicker().getWidth(), docPicker().getHeight()), bounds);
            Document doc = docPicker().documentForView(v);
            if (doc == _selectedDocument)
                shouldAnimate = false;
            if (shouldAnimate) {
                fadeInView(v, 0.4f, 0.15f * index);
                index++;
            }
        }
    }

    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View view) {
        return true;
    }

    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View view) {
    }

    public void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View view) {
    }

    /**
     * Forwards promo commands to the app delegate.
     */
    public void promoSlotDidExecuteCommand(final PromoSlot promoSlot, final java.net.URL url) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    /**
     * Returns the app delegate's result for the link click.
     */
    public boolean promoSlotDidClickLink(final PromoSlot promoSlot, final java.net.URL url) {
        return appDelegate().promoSlotClick(promoSlot);
    }

    /**
     * Always saves the position first; only a non-null selection is opened.
     */
    public void documentSelectionChanged() {
        final Document document = docPicker().selectedDocument();
        setPickerPosition();
        if (document != null)
            PPDocumentUtils.open(document);
    }

    private void documentPrimaryActionTriggered() {
        // Reads the selection without a null check, so a selection must exist when this fires.
        final Document document = docPicker().selectedDocument();

        // state 3: downloading; failure cause -5 is left alone
        if (document.state() == 3) {
            // Cancels the download unless it has already failed with cause -5.
            if (!document.downloadFailed() || document.downloadFailureCause() != -5) {
                KGAnalyticsManager.sharedInstance().trackDownloadCancelled(document);
                document.cancelDownload();
            }
        } else if (!document.isDraft() && document.requiresAuthorisation() && !document.isPurchased() && PPPurchasesManager.sharedManager().canBuySingleDocument(document)) {
            PPDocumentUtils.purchase(document, PPDocumentUtils.RequestedBy.User);
        } else {
            documentSelectionChanged();
        }
    }

    /**
     * Both values are in seconds and multiplied by 1000. With 0.4 and 0.3, the fade runs over 400
     * ms after a 300 ms wait. Alpha is set to 0 at once, so the view stays hidden during the wait.
     */
    private void fadeInView(final View view, final float ms, final float delay) {
        view.setAlpha(0);
        PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation((long)(ms * 1000), new RunnableWith<Float>() {
            @Override
            public void run(Float state) {
                // The animation state goes towards 1, so alpha rises with it from 0 to full.
                view.setAlpha(1.0f * state);
            }
        }, null);
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> view.startAnimation(animation), (long)(delay * 1000));
    }

    /**
     * If nothing is selected, selects the first document from the document manager, which is not
     * limited to the current filter, before saving the position. It does nothing without a picker.
     */
    private void setPickerPosition() {
        if (docPicker() != null) {
            if (docPicker().selectedDocument() == null && documentManager().documents().size() > 0)
                docPicker().setSelectedDocument(documentManager().documents().get(0));
            appDelegate().setDocPickerPosition(docPicker().currentPosition());
        }
    }

    /**
     * Saves the current filter index. If nothing is selected, it selects the filter's first
     * document so the picker position saved next refers to it.
     */
    private void setFilterPosition() {
        if (filterManager() != null) {
            appDelegate().setDocPickerFilterIndex(filterManager().currentFilterIndex());
            if (docPicker().selectedDocument() == null && filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).size() > 0)
                docPicker().setSelectedDocument(filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).get(0));        }
    }

    public void filterClicked() {
        // Assumes a current filter exists.
        KGAnalyticsManager.sharedInstance().trackFilterClicked(filterManager().currentFilter().displayName());

        ArrayList<Document> filterDocuments = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
        // A filter holding exactly one document in the pinned category opens that document
        // directly and switches back to the previously committed filter, so the picker does not
        // stay on it.
        if (filterDocuments != null && filterDocuments.size() == 1) {
            Document doc = filterDocuments.get(0);
            if (doc.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") != null) {
                PPDocumentUtils.open(doc);
                filterManager().setCurrentFilterIndex(previousFilterIndex);
                return;
            }
        }

        // Commits the new index, saves the filter and picker position, refreshes, and scrolls to
        // the top.
        previousFilterIndex = filterManager().currentFilterIndex();
        setFilterPosition();
        setPickerPosition();
        refreshDocumentPicker();
        docPicker().setContentOffset(new Point(0,0));
    }

    private void refreshDocumentPicker() {
        // Filters are re-added before the null checks, so a refresh keeps the filter set current
        // even when there is no picker.
        if (filterManager() != null)
            appDelegate().addFiltersToManager(filterManager());

        resetToolbarIcons();

        if (filterManager() == null || docPicker() == null) return;
        // A non-empty picker has its selection cleared. If its list matches the current filter,
        // nothing else happens; otherwise its views fade out over 100 ms and the list is rebuilt.
        // An empty picker is rebuilt directly.
        if (docPicker().documents() != null && docPicker().documents().size() > 0) {
            docPicker().setSelectedDocument(null);
            if (!PPArrayUtils.arraysAreEqual(docPicker().documents(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()))) {
                PPAnimation.GenericAnimation fadeToZero = new PPAnimation.GenericAnimation(100, new RunnableWith<Float>() {
                    @Override
                    public void run(Float state) {
                        // Each frame sets alpha to 1 minus the state. At the final frame only
                        // views already below full alpha change, so any that are fully opaque stay
                        // as they are.
                        for (final View v : documentViews())
                            if (v.getAlpha() < 1.0f || state < 1.0f)
                                v.setAlpha(1.0f - state);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Restores full alpha on the old views before the rebuild replaces the
                        // view list.
                        for (final View v : documentViews())
                            v.setAlpha(1.0f);
                        refreshDocumentPickerImpl();
                    }
                });
                docPicker().startAnimation(fadeToZero);
            }
            else
                return;
        }
        else
            refreshDocumentPickerImpl();
    }

    private void refreshDocumentPickerImpl() {
        // Also does nothing when no activity is on top; callers such as the retry scheduled below
        // can arrive at any time.
        if (filterManager() == null || Application.topActivity() == null) return;
        refreshDocumentPickerImpl(filterManager().currentFilter(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()));
    }

    private void refreshDocumentPickerImpl(PPDocumentFilter filter, ArrayList<Document> documentArray) {
        // Starts a new collection of views for the fade-in in documentPickerWillRenderDocument.
        DocumentPickerViewController._animateRefresh = true;
        setDocumentViews(new ArrayList<View>());
        ArrayList<Document> documentArrayFiltered = new ArrayList<Document>();

        // Documents that the config marks as tabbed are left out of the picker.
        for (Document d : documentArray) {
            if (!PPConfig.sharedConfig().isTabbedDocument(d))
                documentArrayFiltered.add(d);
        }

        boolean showHero = PPTheme.currentTheme().booleanForKey("Picker.ShowHero", true);
        boolean retryLater = false;

        // Each known filter type gets its own empty-list message and a full promo rebuild. The
        // downloaded filter also hides the hero and never schedules a retry; every other case,
        // including a null filter, may retry.
        if (filter != null) {
            if (filter instanceof PPAllDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_allissues));
                updatePromoSlots(true);
                retryLater = true;
            } else if (filter instanceof PPDownloadedDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_downloaded));
                updatePromoSlots(true);
                showHero = false;
            } else if (filter instanceof PPGroupedDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_filtered));
                updatePromoSlots(true);
                retryLater = true;
            } else {
                retryLater = true;
            }
        } else {
            retryLater = true;
        }
        docPicker().showHero = showHero;
        // While the app delegate is still loading and no documents are left, the same method is
        // scheduled again by name after 2 s.
        if (retryLater && appDelegate().isLoading() && documentArrayFiltered.size() == 0) {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocumentPickerImpl", null, 2.0);

            // still loading: pass null instead of an empty list and try again shortly
            documentArrayFiltered = null;
        }

        // Can be null here, as set by the retry branch above.
        docPicker().setDocuments(documentArrayFiltered);

        // Nothing to show while offline: refresh once the network is reachable again
        if ((docPicker().documents() == null || docPicker().documents().size() == 0) && !NetworkReachability.isNetworkReachable()) {
            if (!_observingNetwork) {
                _observingNetwork = true;
                NetworkReachability.addObserver(this, "updateConnectivity");
            }
        }
    }

    /**
     * Switches to the named filter and runs the normal filterClicked flow only when the name is
     * found and differs from the current filter. The pending name is cleared in every case.
     */
    public void applyPendingFilter(String filterName) {
        if (_activeFilterManager != null && filterName != null) {
            int filterIndex = _activeFilterManager.filterIndexForDisplayName(filterName);
            if (filterIndex != -1 && filterIndex != _activeFilterManager.currentFilterIndex()) {
                _activeFilterManager.setCurrentFilterIndex(filterIndex);
                this.filterClicked();
            }
        }
        _appDelegate.setDocPickerFilterName(null);
    }

    /**
     * Orders views by left edge, then by top edge, so views sharing a column go top to bottom. For
     * example, a view at left 0, top 300 comes before one at left 200, top 0.
     */
    private static class ViewComparator implements Comparator {
        public int compare(Object v1, Object v2)
        {
            if (((View)v1).getLeft() > ((View)v2).getLeft()) return 1;
            if (((View)v1).getLeft() < ((View)v2).getLeft()) return -1;
            if (((View)v1).getTop() > ((View)v2).getTop()) return 1;
            if (((View)v1).getTop() < ((View)v2).getTop()) return -1;
            return 0;
        }
    }

    private ArrayList<View> orderedViews() {
        // Sorts a shallow copy so the order of _documentViews is left as it is.
        ArrayList<View> orderedViews = (ArrayList<View>)documentViews().clone();
        Collections.sort(orderedViews , new ViewComparator());
        return orderedViews;
    }

    /**
     * The button's tag must hold a class name and a method name joined by a final dot. The class
     * is created through its public no-argument constructor, and the declared no-argument method
     * is called on it with access forced. The reflective exceptions caught below are only logged.
     * A tag without a dot throws from substring, and a null tag throws before any of this runs.
     */
    public static void handleOnclick(View button) {
        String methodName = button.getTag().toString();
        try {
            Class<?> clazz = Class.forName(methodName.substring(0, methodName.lastIndexOf(".")));
            Constructor<?> ctor = clazz.getConstructor();
            Method method = clazz.getDeclaredMethod(methodName.substring(methodName.lastIndexOf(".") + 1));
            method.setAccessible(true);
            method.invoke(ctor.newInstance());
        } catch (NoSuchMethodException ex) {
            PPLog.Log("NoSuchMethodException: %s", ex.getMessage());
        } catch (IllegalAccessException ex) {
            PPLog.Log("IllegalAccessException: %s", ex.getMessage());
        } catch (InstantiationException ex) {
            PPLog.Log("InstantiationException: %s", ex.getMessage());
        } catch (InvocationTargetException ex) {
            PPLog.Log("InvocationTargetException: %s", ex.getMessage());
        } catch (ClassNotFoundException ex) {
            PPLog.Log("ClassNotFoundException: %s", ex.getMessage());
        }
    }
}
