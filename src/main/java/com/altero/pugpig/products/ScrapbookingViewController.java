/*
 * Shows the user's scrapbook of saved pages in a paged document view with a details panel,
 * building on ContentViewController. viewDidLoad creates the details view and then calls
 * openScrapbook, which wraps the scrapbook's data source in an orientation filter, opens it in the
 * page control, points search at a cached data source and restores the remembered page URL.
 * Removing a page goes through scrapbookPage and actionSheetClickedButtonAtIndex, which deletes
 * the page's orientation variants, clears the search cache and reopens the scrapbook. Observed
 * page-control changes update analytics and the descriptions. In spread mode, a change of
 * orientation reloads the matching page for the new orientation, and the filter predicate sets the
 * shared spreadMode flag as a side effect.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.BottomNavigationView;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class ScrapbookingViewController extends ContentViewController
{
    /**
     * Set by openScrapbook even when the details view does not exist yet, so viewDidLoad can open
     * it later.
     */
    private Scrapbook _currentScrapbook;
    private PPScrapbookDetailsView _scrapbookDetailsView;
    /**
     * Built lazily by dataSourceForSearchControl and kept until set back to null, so it must be
     * cleared whenever scrapbook pages change.
     */
    private DocumentExtendedDataSource cachedSearchDataSource;

    public ScrapbookingViewController() {
        super(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int layoutResource) {
        super(layoutResource);
    }

    /**
     * True when there is no scrapbook, no data source or zero pages; showScrapbookIcon is its
     * exact negation.
     */
    private boolean isScrapbookEmpty() {
        return currentScrapbook() == null || currentScrapbook().dataSource() == null || currentScrapbook().dataSource().numberOfPages() == 0;
    }

    private Scrapbook currentScrapbook() { return _currentScrapbook; }

    private PPScrapbookDetailsView scrapbookDetailsView() { return _scrapbookDetailsView; }

    @Override
    public void actionSheetClickedButtonAtIndex(CharSequence[] items, int index) {

        // Index 0 is the only button, the remove option offered by scrapbookPage, which also calls
        // this directly with null items.
        if (index == 0) {
            pageControl().setFullPageMode(false, true);
            // Removes every index that orientationRelatedPageNumbersForURL returns for the current
            // page's URL, looked up in the unfiltered scrapbook data source rather than the
            // filtered one the page control shows.
            for (Integer pageIndex : orientationRelatedPageNumbersForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()), (DocumentExtendedDataSource)_currentScrapbook.dataSource()))
                appDelegate().scrapbook().removePageAtIndex(pageIndex);

            if (canZoomPages)
                pageControl().setFullPageMode(false, true);
            else if (thumbnailControl() != null)
                thumbnailControl().setHidden(true);

            // Dropping the cache before reopening makes search pick up a data source without the
            // removed pages.
            cachedSearchDataSource = null;
            // Reopening rebuilds the filtered data source without the removed page, and because it
            // is not animated it ends by switching the page control to full-page mode.
            openScrapbook(currentScrapbook());

            KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
        }
    }

    @Override
    protected void becomeScreen() {
        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
    }

    @Override
    void closeViewController() {
        // Closing steps back one level at a time: first to page 0 when pages can't zoom, then out
        // of full-page mode, then finishing if a document activity is running, and only otherwise
        // the default close.
        if (!canZoomPages && pageControl() != null && pageControl().pageNumber() > 0) {
            pageControl().setPageNumber(0, true);
        }
        else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode()) {
            returnToThumbnailView();
        }
        else if (Application.runningActivityOfType(DocumentViewController.class) != null) {
            finish();
        }
        else {
            super.closeViewController();
        }
    }

    protected DocumentExtendedDataSource dataSourceForSearchControl() {
        // In spread mode, search only the pages of a single orientation
        if (cachedSearchDataSource == null) {
            // filteredDataSource resets spreadMode as a side effect, so calling it here can change
            // the flag that was just tested.
            cachedSearchDataSource = spreadMode ? filteredDataSource((DocumentExtendedDataSource)_currentScrapbook.dataSource(), 2) : (DocumentExtendedDataSource)_currentScrapbook.dataSource();
        }
        return cachedSearchDataSource;
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl documentControl, URL url) {
        // Links to pages in the current scrapbook are not passed on to the default handling

        int pageIndex = documentControl.dataSource().pageNumberForURL(url);
        // pageNumberForURL gives -1 for URLs outside this data source; only those reach the
        // superclass handling.
        if (pageIndex != -1) {
            return false;
        }

        return super.documentDidClickLink(documentControl, url);
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl sender, URL command) {
        super.documentDidExecuteCommand(sender, command);
    }

    protected KGFilteredDataSource filteredDataSource(DocumentExtendedDataSource dataSource, int allowedOrientation) {
        final String orientationString = ContentViewController.stringFromOrientation(allowedOrientation);
        // Cleared here and set back to true by the predicate as soon as any page it checks carries
        // orientation metadata.
        spreadMode = false;

        return new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
            @Override
            public boolean apply(DocumentExtendedDataSource dataSource, int index) {
                // the filter is only true when the scrapbooked page doesn't have this metadata
                // OR it exists and is the specified orientation
                ArrayList<String> orientationMetadata = dataSource.propertiesForPageNumber(index, "http://schema.pugpig.com/orientation");
                // Only the first orientation value counts; a missing or empty list is treated as
                // no orientation.
                String pageOrientation = (orientationMetadata != null && orientationMetadata.size() > 0) ? orientationMetadata.get(0) : null;

                if (pageOrientation != null) {
                    spreadMode = true;
                }
                // With orientationString taken from the requested orientation, an untagged page is
                // kept, a page tagged with that orientation is kept, and a page tagged with any
                // other orientation is dropped.
                return pageOrientation == null || pageOrientation.equals(orientationString);
            }
        });
    }

    @Override
    public void init() {
        super.init();

        themePrefix = "Scrapbook";
        // Read by updateNavigationBar to show or hide the bottom bar.
        hasTab = PPConfig.sharedConfig().hasScrapbook();

        PPTheme.currentTheme().setOrientation(this, "Scrapbook.LockOrientation");
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);

        // Handle changes to the page control.

        if (object == pageControl()) {
            // Keys must match the page-control property names being observed; other keys are
            // ignored.
            switch(keyPath) {
                case "fullPageMode":
                    // The navigator screen is reported for the thumbnail view or an empty
                    // scrapbook, and a page view only when a real page is shown full-screen.
                    if (pageControl().isFullPageMode() == false || isScrapbookEmpty()) {
                        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
                    }
                    else {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    }
                    break;

                case "pageNumber":
                    if (pageControl().isFullPageMode()) {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    }
                    break;

                case "thumbPageNumber":
                    // The focused thumbnail moved, so the details text has to be refreshed.
                    scrapbookDetailsView().updateDescriptionsAsync();
                    break;
            }

        }

    }

    @Override
    protected void onContentSizeChanged() {
        // Swap the content in spread mode when the interface orientation changes. For example,
        // if a portrait is showing and the user rotates to landscape, show the landscape equivalent.

        if (spreadMode && pageControl() != null) {

            // Posted so it runs after the pending layout; pageControl is checked again inside
            // because it can be gone by then.
            view().post(new Runnable() {
                @Override
                public void run() {
                    if (pageControl() != null) {
                    int nextIntefaceOrientation = pageControl().activeOrientation();

                    // activeOrientation holds the orientation used by the last openScrapbook, so a
                    // reload only happens on a real change.
                    if (nextIntefaceOrientation != activeOrientation) {
                        int pageNumberForNextScroll = pageControl().pageNumber();
                        // Display the equivalent of the last document. (Reuse the existing URL)
                        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl().dataSource();

                        if (dataSource != null) {
                            // The link with relation "alternate/" plus the new orientation name
                            // gives the equivalent page; storing it as the current URL makes
                            // openScrapbook land there.
                            URL nextURL = dataSource.linkForPageNumber(pageNumberForNextScroll, StringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation())));
                            setCurrentPageURL(nextURL);

                            // Animated, so openScrapbook does not force full-page mode during the
                            // swap.
                            openScrapbook(_currentScrapbook, true);
                        }
                    }
                }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNavigationBar();
    }


    public void openScrapbook(Scrapbook scrapbook) {
        openScrapbook(scrapbook, false);
    }

    protected void openScrapbook(Scrapbook scrapbook, boolean animated) {
        // Stored before the early return so a call made before viewDidLoad is not lost.
        _currentScrapbook = scrapbook;

        // The details view exists only between viewDidLoad and viewDidUnload.
        if (scrapbookDetailsView() == null) {
            return;
        }

        scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());
        _scrapbookDetailsView.currentPageControl = pageControl();

        // Show cover image
        if (pageControl() != null) {
            // The default cover is set only when no image has been set yet.
            if (pageControl().coverView() != null && pageControl().coverView().getDrawable() == null)
            {
                pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
            }

            if (scrapbook != null) {
                scrapbookDetailsView().setCurrentScrapbook(scrapbook);

                // Override the document's TOC (if it has one)
                setTableOfContentsForDocument(null);

                // Recorded so onContentSizeChanged can tell when the orientation changes.
                activeOrientation = pageControl().activeOrientation();
                KGFilteredDataSource filteredDataSource = filteredDataSource((DocumentExtendedDataSource) scrapbook.dataSource(), activeOrientation);
                KGFilteredImageStore filteredImageStore = new KGFilteredImageStore(scrapbook.imageStore(), filteredDataSource);

                // The page number is reset to 0 before the new data source is opened and restored
                // further down.
                pageControl().setPageNumber(0);
                openDataSource(filteredDataSource, filteredImageStore);

                // Uses the cached search source if one exists, so it is rebuilt only after the
                // cache was cleared.
                searchControl().setDataSource(dataSourceForSearchControl());

                int pageIndex = 0;
                int foundIndex = -1;

                // Example: if the remembered URL is at filtered index 3, page 3 is shown; a null
                // or unmatched URL leaves page 0.
                if (currentPageURL() != null && filteredDataSource != null && (foundIndex=filteredDataSource.pageNumberForURL(currentPageURL())) != -1 ) {
                    pageIndex = foundIndex;
                }

                //If statement for safety reasons
                if (filteredDataSource != null && pageIndex >= 0 && filteredDataSource.numberOfPages() > pageIndex)
                    pageControl().setPageNumber(pageIndex);

                // Forget the current page. (This will ensure that the scrapbook view will appear on the correct page of the
                // correct document. )
                setCurrentPageURL(null);
            }

            // Only the orientation swap passes animated as true, keeping the current display mode.
            if (!animated) {
                pageControl().setFullPageMode(true);
            }
        }

        refreshToolbarIcons();

        // Descriptions load asynchronously after the page and toolbar are set up.
        _scrapbookDetailsView.updateDescriptionsAsync();
    }

    @Override
    boolean scrapbookPage(boolean promptForRemoval) {
        if (promptForRemoval) {
            // The sheet has a single remove option, whose click arrives in
            // actionSheetClickedButtonAtIndex as index 0.
            createActionSheet(new CharSequence[]{PPStringUtils.get(R.string.pugpig_scrapbooking_remove)}).show();
        }
        else {
            // Otherwise just delete the page.
            actionSheetClickedButtonAtIndex(null, 0);
        }
        // Always reports the request as handled, whether it prompted or removed at once.
        return true;
    }

    public boolean showScrapbookIcon() {
        return currentScrapbook() != null && currentScrapbook().dataSource() != null && currentScrapbook().dataSource().numberOfPages() > 0;
    }

    @Override
    protected void updateNavigationBar() {
        BottomNavigationView navigationBar = (BottomNavigationView) findViewById(R.id.navigationbar);
        if (navigationBar != null) {
            navigationBar.setSelectedTab("scrapbook");
            // The tab bar stays visible only when the scrapbook tab is configured.
            navigationBar.setVisibility(hasTab ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void updateOverlayButton() {
        // The overlay button is always hidden in the scrapbook
        overlayButton.setVisibility(View.GONE);
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();

        // Document actions are hidden in the scrapbook view.
        if (_documentActionsView != null)
            _documentActionsView.setVisibility(View.GONE);

        PPTheme theme = PPTheme.currentTheme();
        containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));

        int backgroundImageId = theme.imageForKey("Scrapbook.BackgroundImage");
        // An image id of 0 means no background image is configured for the theme.
        if (backgroundImageId != 0)
            backgroundImage().setImageResource(backgroundImageId);

        // The details view's initial frame comes from the container's parent rather than the
        // container itself.
        Rect detailsParentFrame = PPViewUtils.getViewFrame((View) containerView().getParent());

        _scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
        _scrapbookDetailsView.initWithFrame(detailsParentFrame);

        PPViewUtils.addSubview(containerView(), scrapbookDetailsView(), new Rect(0,0, containerView().getWidth(), containerView().getHeight()), 18, 0);

        // Scrapbook-specific page separation
        pageControl().setPageSeparation(new EdgeInsets(0,-10,0,-10));

        // Thumbnails take the band from 0.275 to 0.725 of the height, and the details view
        // reserves the area from 0.725, the same boundary.
        pageControl().setThumbnailPositionWithTop(0.275F, 0.725F);
        scrapbookDetailsView().setReservedThumbnailAreaWithTop(0.725F);

        // Updated before openScrapbook reads activeOrientation from the page control.
        pageControl().updateActiveOrientation();

        pageControl().addBodyClass("pp-is-scrapbook");

        // Opens whatever scrapbook was passed in before the view existed, or nothing if none was.
        openScrapbook(currentScrapbook());
    }

    @Override
    public void viewDidUnload() {
        // Setting the field to null makes later openScrapbook calls return early until the view
        // loads again.
        if (_scrapbookDetailsView != null) {
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }
        super.viewDidUnload();
    }
}
