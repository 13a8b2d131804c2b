/*
 * Builds and maintains one cover view per document for a document picker, keeping documents, views
 * and coverImageStates aligned by index. setDocuments swaps the observed list and calls
 * refreshWithPreviousDocuments, which reuses views for documents still present, creates new ones,
 * and tells the delegate which views were added or removed. observeValueForKeyPath routes each
 * document's state, progress and cover changes to the refresh methods, which update button titles,
 * progress bars and cover images. Covers load one at a time: updateCoverImageForItem queues
 * visible items, and scheduleCoverUpdates fetches a cover off the main thread, applies it on the
 * main queue, then schedules itself again.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DocumentPickerSource
{
    /**
     * Per-index cover states. Queued items wait for scheduleCoverUpdates, and Loading and
     * RetryLoading are in flight. Failed gets one retry, and a second failure becomes Broken.
     * NeedsRefresh reloads a cover that was Ready without showing the activity indicator.
     */
    protected final int KGCoverStateHidden = 0;
    protected final int KGCoverStateQueued = 1;
    protected final int KGCoverStateLoading = 2;
    protected final int KGCoverStateFailed = 3;
    protected final int KGCoverStateRetryLoading = 4;
    protected final int KGCoverStateBroken = 5;
    protected final int KGCoverStateReady = 6;
    protected final int KGCoverStateNeedsRefresh = 7;

    protected DocumentPickerSourceDelegate delegate;
    protected Document priorityDocument;
    /**
     * documents, views and coverImageStates are parallel lists where index i of each refers to the
     * same document, so they are rebuilt together in refreshWithPreviousDocuments.
     */
    protected ArrayList<Document> documents;
    protected ArrayList<String> buttonTitles;
    protected ArrayList<View> views;
    protected ArrayList<Integer> coverImageStates;
    /**
     * Set while one cover fetch is in flight; scheduleCoverUpdates returns early while it is true,
     * so at most one fetch runs at a time.
     */
    protected boolean loadingCover;

    public DocumentPickerSource()
    {
        super();
    }

    /**
     * Registers this object for the three keys that observeValueForKeyPath handles. It must be
     * paired with removeDownloadObservers on the same list before documents is replaced, as
     * setDocuments does.
     */
    void addDownloadObservers()
    {
        if (documents != null)
        {
            for (int i = 0; i < documents.size(); i++)
            {
                Document document = documents.get(i);
                document.addObserver(this, "state", 0, null);
                document.addObserver(this, "downloadProgress", 0, null);
                document.addObserver(this, "coverImage", 0, null);
            }
        }
    }


    ArrayList<String> buttonTitles()
    {
        return buttonTitles;
    }

    ArrayList<Integer> coverImageStates()
    {
        return coverImageStates;
    }

    private Context context;

    private Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Builds a content view holding a cover layer (white image view, activity indicator, progress
     * bar), a label and a download button. The label and button get no frame here;
     * refreshWithPreviousDocuments passes the new view to
     * documentPickerSourceDidAddControlsForDocument right after creation.
     */
    private View createViewForDocument(Document document, Size coverSize)
    {
        AbsoluteLayout contentView;
        AbsoluteLayout coverView;
        RelativeLayout activityMonitor;
        Label label;
        ProgressView progressBar;
        Button button;
        float w;
        float h;

        w = coverSize.width;
        h = coverSize.height;

        contentView = new FixedAbsoluteLayout(getContext());
        Rect rcContentView = new Rect(0, 0, w, h);
        ViewUtils.setViewFrame(contentView, rcContentView);

        coverView = new FixedAbsoluteLayout(getContext());
        Rect rcCoverView = new Rect(0, 0, w, h);
        ViewUtils.setViewFrame(coverView, rcCoverView);

        // Child frames use the size the cover view reports after setViewFrame, not w and h
        // directly.
        int cw = coverView.getWidth();
        int ch = coverView.getHeight();

        coverView.setTag(DocumentPickerTags.Cover);
        coverView.setBackgroundColor(Color.TRANSPARENT);

        // Cover
        ImageView coverImageView;
        coverImageView = new ImageView(getContext());
        coverImageView.setTag(DocumentPickerTags.CoverImage);
        coverImageView.setBackgroundColor(Color.WHITE);
        coverImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewUtils.addSubview(coverView, coverImageView, new Rect(0, 0, cw, ch));


        activityMonitor = new ActivityIndicatorView(getContext());
        activityMonitor.setTag(DocumentPickerTags.ActivityMonitor);
        ViewUtils.addSubview(coverView, activityMonitor, new Rect(0, 0, cw, ch));

        // Progress bar
        progressBar = new ProgressView(getContext());
        progressBar.setTag(DocumentPickerTags.ProgressBar);
        // The bar is 80% of the cover width, centred horizontally, and 10 high, with its bottom
        // edge at 90% of the height. For 768x1024 that gives x 76.8, y 911.6 and width 614.4.
        ViewUtils.addSubview(coverView, progressBar, new Rect((cw - (cw * 0.8f)) / 2.0f, ch - 10.0f - (ch * 0.1f), (cw * 0.8f), 10.0f));
        // Shown only for states 3 and 4, whose button titles are the downloading and unpacking
        // strings; refreshProgressForDocument applies the same test later.
        progressBar.setVisibility(document.state() == 3 || document.state() == 4 ? View.VISIBLE : View.GONE);

        // Add cover view to content view

        contentView.addView(coverView);

        // Label

        label = new Label(getContext());
        label.setTag(DocumentPickerTags.Label);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(1.0f, 1.0f, 1.0f, Color.DKGRAY);
        label.setBackgroundColor(Color.TRANSPARENT);
        label.setGravity(Gravity.CENTER);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxLines(1);
        label.setText(document.name());
        contentView.addView(label);


        // "Button"
        button = new Button(getContext());
        button.setTag(DocumentPickerTags.DownloadButton);
        button.setTextColor(Color.BLACK);
        // The pressed entry must come before the empty state set, because StateListDrawable uses
        // the first matching entry and an empty set matches every state.
        StateListDrawable bkrd = new StateListDrawable();
        bkrd.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.DKGRAY));
        bkrd.addState(new int[] {}, new ColorDrawable(Color.WHITE));
        button.setBackground(bkrd);
        button.setPadding(0,0,0,0);
        contentView.addView(button);

        return contentView;
    }


    public DocumentPickerSourceDelegate delegate()
    {
        return delegate;
    }

    /**
     * For each picker view, checks whether it is the given view or one of its ancestors and
     * returns the document at the same index. Returns null when views is null or nothing matches;
     * i always equals j.
     */
    public Document documentForView(View view)
    {
        Document document = null;
        if (views != null)
        {
            for (int i = 0, j = 0; j < views.size(); j++)
            {
                ViewGroup v = (ViewGroup) views.get(j);
                if (v == view)
                {
                    document = documents.get(i);
                    break;
                }
                else
                {
                    ViewParent p = view.getParent();
                    while (p != null)
                    {
                        if (v == p)
                        {
                            document = documents.get(i);
                            break;
                        }
                        p= p.getParent();
                    }
                }
                i++;
            }
        }
        return document;
    }

    public ArrayList<Document> documents()
    {
        return documents;
    }



    /**
     * Picks the next index to load, starting at the priority document and searching outward on
     * alternate sides. Returns -1 when nothing is queued or failed.
     */
    private int nextQueuedItem()
    {
        int nextItem = -1;
        if (coverImageStates != null)
        {
            int startIndex = documents.indexOf(priorityDocument);
            int index = startIndex;

            // search outward from the priority document, alternating before and after it

            for (int i = 2; i <= coverImageStates.size() * 2; i++)
            {
                if (index >= 0 && index < coverImageStates.size() && coverImageStates.get(index) == KGCoverStateQueued)
                {
                    nextItem = index;
                    break;
                }
                // With startIndex 3 the checked order is 3, 2, 4, 1, 5, 0, 6 and so on; indices
                // outside the list are skipped.
                index = startIndex + (i / 2) * (i % 2 == 0 ? -1 : 1);
            }

            // if nothing is queued for download, look for a cover image that previously failed and set it to retry

            if (nextItem == -1)
            {
                // Falls back to the lowest Failed index. scheduleCoverUpdates turns it into
                // RetryLoading, so each failure gets one more attempt.
                nextItem = coverImageStates.indexOf(KGCoverStateFailed);
            }
        }

        return nextItem;
    }


    /**
     * Replaces an image view's bitmap and recycles the old one. The view is removed and re-added
     * at its old child index so its stacking order among siblings is kept. Requires a parent
     * ViewGroup, and any current drawable must be a BitmapDrawable because of the cast.
     */
    void forceImageUpdate(ImageView view, Bitmap image)
    {
        ViewGroup parent = (ViewGroup) view.getParent();
        int childIndex = parent.indexOfChild(view);

        parent.removeView(view);

        Bitmap oldImage = null;
        BitmapDrawable d = (BitmapDrawable) view.getDrawable();
        if (d != null)
        {
            oldImage = d.getBitmap();
        }

        view.setImageBitmap(null);
        view.setImageDrawable(null);

        // The old bitmap is recycled only after the view has dropped its drawable.
        if (oldImage != null)
        {
            oldImage.recycle();
        }

        parent.addView(view, childIndex);

        if (image != null)
        {
            view.setImageBitmap(image);
        }
    }


    /**
     * Installs the eight titles that refreshButton indexes by document state (0 to 6), with index
     * 7 for purchase. It also subscribes refreshButtons to reachability and auth changes. It must
     * run before any button refresh, since buttonTitles is otherwise null, and it returns this for
     * chaining.
     */
    public Object init()
    {
        ArrayList<String> buttonTitles3 = new ArrayList(Arrays.asList(
        StringUtils.getLocalizedString("pugpig_button_docpicker_new", "Download"),
        StringUtils.getLocalizedString("pugpig_button_docpicker_updated", "Update"),
        StringUtils.getLocalizedString("pugpig_button_docpicker_authorising", "Authorising..."),
        StringUtils.getLocalizedString("pugpig_button_docpicker_downloading", "Downloading..."),
        StringUtils.getLocalizedString("pugpig_button_docpicker_processing", "Unpacking..."),
        StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Read"),
        StringUtils.getLocalizedString("pugpig_button_docpicker_clearing", "Resetting..."),
        StringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy")
        ));

        setButtonTitles(buttonTitles3);

        NetworkReachability.addObserver(this, "refreshButtons");
        NotificationCenter.addObserver(this, "refreshButtons", "KGAuthChangeNotification", null);

        return this;
    }


    boolean loadingCover()
    {
        return loadingCover;
    }


    /**
     * A coverImage change reloads the cover; every other key, meaning state or downloadProgress,
     * updates the progress bar and button.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        if (keyPath.equals("coverImage"))
        {
            refreshCoverImageForDocument((Document) object);
        }
        else
        {
            refreshProgressForDocument((Document) object);
        }
    }

    public Document priorityDocument()
    {
        return priorityDocument;
    }

    /**
     * The order of the checks matters. Busy or ready states 2, 3, 4 and 6 show their own title,
     * disabled. State 5, or state 1 while offline, shows title 5, enabled. An unpurchased document
     * that needs authorisation shows title 7. States 0 and 1 show their own titles. Example: state
     * 1 online, unpurchased and needing authorisation gives title 7, but the same document offline
     * gives title 5. Any other combination leaves the title empty.
     */
    public void refreshButton(Button button, Document document)
    {
        String title="";

        boolean offlineOnly = !NetworkReachability.isNetworkReachable();

        if (document.state() == 6 || document.state() == 3 || document.state() == 4 || document.state() == 2)
        {
            title = buttonTitles.get(document.state());
            button.setEnabled(false);
        }
        else if (document.state() == 5 || (document.state() == 1 && offlineOnly))
        {
            title = buttonTitles.get(5);
            button.setEnabled(true);
        }
        else if (document.requiresAuthorisation() && !document.isPurchased())
        {
            title = buttonTitles.get(7);
            button.setEnabled(true);
        }
        else if (document.state() == 1 || document.state() == 0)
        {
            title = buttonTitles.get(document.state());
            button.setEnabled(true);
        }

        button.setText(title);
    }

    /**
     * Assumes views and documents have the same length; buttons are found by tag inside each view.
     */
    void refreshButtons()
    {
        if (views != null)
        {
            for (int i = 0; i < documents.size(); i++)
            {
                final Document document = documents.get(i);

                View v = views.get(i);
                Button button = (Button) v.findViewWithTag(DocumentPickerTags.DownloadButton);
                if (button != null)
                {
                    refreshButton(button, document);
                }
            }
        }
    }


    /**
     * Clears the cover image and resets the state to Hidden, so that the following renderDocuments
     * call re-queues the item through updateCoverImageForItem if it is visible. Documents not in
     * the list are ignored.
     */
    void refreshCoverImageForDocument(Document document)
    {
        final int index = documents.indexOf(document);
        if (index == -1)
        {
            return;
        }

        View view = views.get(index);
        ImageView coverView = (ImageView) view.findViewWithTag(DocumentPickerTags.CoverImage);
        if (coverView != null)
        {
            forceImageUpdate(coverView, null);
        }

        // will force cover refresh image updates

        coverImageStates.set(index, KGCoverStateHidden);

        View monitorView = view.findViewWithTag(DocumentPickerTags.ActivityMonitor);

        if (monitorView != null)
        {
            monitorView.setVisibility(View.GONE);
        }

        // forces re-check of cover image state
        renderDocuments();
    }


    /**
     * Lets the delegate adjust each view, comparing the cover image size before and after. If the
     * size changed on a Ready cover, the cover is marked NeedsRefresh so the next renderDocuments
     * reloads it at the new size. Does nothing without both a delegate and documents.
     */
    public void refreshDocuments()
    {
        if (delegate != null && documents != null)
        {
            for (int i = 0; i < documents.size(); i++)
            {
                View view = views.get(i);
                Document document = documents.get(i);

                View coverView = view.findViewWithTag(DocumentPickerTags.CoverImage);
                Size coverSize = new Size(coverView.getWidth(), coverView.getHeight());

                delegate.documentPickerSourceDidRefreshDocument(this, document, view);

                Size newCoverSize = new Size(coverView.getWidth(), coverView.getHeight());

                if (!coverSize.equals(newCoverSize) && coverImageStates.get(i) == KGCoverStateReady)
                {
                    // delegate may have wiped out the cover image, so trigger a download
                    coverImageStates.set(i, KGCoverStateNeedsRefresh);
                }
            }
        }
    }


    /**
     * Documents not in the list are ignored; otherwise the progress bar's visibility, its progress
     * and the button are updated from the document's current values.
     */
    void refreshProgressForDocument(Document document)
    {
        int index = documents.indexOf(document);
        if (index == -1)
        {
            return;
        }

        View v = views.get(index);
        ProgressView progressBar = (ProgressView) v.findViewWithTag(DocumentPickerTags.ProgressBar);
        if (progressBar != null)
        {
            progressBar.setVisibility(document.state() == 3 || document.state() == 4 ? View.VISIBLE : View.GONE);
            progressBar.setProgress(document.downloadProgress());
        }

        Button button = (Button) v.findViewWithTag(DocumentPickerTags.DownloadButton);
        if (button != null)
        {
            refreshButton(button, document);
        }
    }

    /**
     * Rebuilds views and states for the already-replaced documents list, reusing the views of
     * documents that appear in previousDocuments. prevCount holds the size of the new list.
     */
    void refreshWithPreviousDocuments(ArrayList previousDocuments)
    {
        ArrayList<View> viewsMapping = null;
        ArrayList<Integer> coverImageStateMapping = null;

        int prevCount = (documents != null ? documents.size() : 0);

        if (previousDocuments != null)
        {
            // The old lists are captured before setViews replaces them; they are indexed like
            // previousDocuments.
            viewsMapping = views;
            coverImageStateMapping = coverImageStates;
        }

        if (prevCount == 0)
        {
            setViews(null);
            setCoverImageStates(null);
        }
        else
        {
            setViews(new ArrayList(prevCount));
            setCoverImageStates(new ArrayList(prevCount));
            // Cover loading restarts from the first document.
            setPriorityDocument(documents.get(0));

            View view;
            Document document;
            int count;
            int dex;
            int coverImageState;

            count = documents.size();

            for (int i = 0; i < count; i++)
            {
                document = documents.get(i);

                if ( previousDocuments != null && (dex = previousDocuments.indexOf(document)) != -1)
                {
                    view = (View) viewsMapping.get(dex);
                    // A reused view keeps a loaded cover as NeedsRefresh, which reloads it without
                    // the spinner; any other old state restarts from Hidden.
                    coverImageState = coverImageStateMapping.get(dex) ==  KGCoverStateReady ? KGCoverStateNeedsRefresh : KGCoverStateHidden;
                }
                else
                {
                    view = null;
                    coverImageState = KGCoverStateHidden;
                }

                if (view == null)
                {
                    // New views are built at a fixed 768x1024 before the delegate adds its
                    // controls.
                    Size coverSize = new Size(768, 1024);
                    view = createViewForDocument(document, coverSize);

                    if (delegate != null)
                    {
                        delegate.documentPickerSourceDidAddControlsForDocument(this, document, view);
                    }
                }

                views.add(view);
                coverImageStates.add(coverImageState);
            }
        }

        // Old views that were not reused are reported removed, paired with previousDocuments by
        // index. Example: old [A, B] and new [B, C] reuse B's view, create C's, and report A's
        // removed.
        if (viewsMapping != null)
        {
            if (delegate != null)
            {

                for (int i = 0; i < viewsMapping.size(); i++)
                {
                    View view = (View) viewsMapping.get(i);

                    if (views == null || !views.contains(view))
                    {
                        delegate.documentPickerSourceDidRemoveDocument(this, (Document) previousDocuments.get(i), view);
                    }
                }
            }
        }

        // Buttons are set first, then the delegate refresh may flag NeedsRefresh, and then
        // rendering queues the cover loads.
        refreshButtons();
        refreshDocuments();
        renderDocuments();
    }

    void removeDownloadObservers()
    {
        if (documents != null)
        {
            for (int i = 0; i < documents.size(); i++)
            {
                final Document document = documents.get(i);
                document.removeObserver(this, "state");
                document.removeObserver(this, "downloadProgress");
                document.removeObserver(this, "coverImage");
            }
        }
    }

    /**
     * For each document, the delegate gets a pre-render call, then updateCoverImageForItem queues
     * or clears that item's cover based on its visibility.
     */
    public void renderDocuments()
    {
        if (documents != null)
        {
            for (int i = 0; i < documents.size(); i++)
            {
                final Document document = documents.get(i);
                View view = views.get(i);

                if (delegate != null)
                {
                    delegate.documentPickerSourceWillRenderDocument(this, document, view);
                }

                updateCoverImageForItem(i);
            }
        }
    }

    /**
     * Takes one queued or failed item, marks it in flight, loads its cover on a background queue
     * and applies the result on the main queue.
     */
    void scheduleCoverUpdates()
    {
        // only ever load one item at a time
        if (loadingCover)
        {
            return;
        }

        final int itemNum = nextQueuedItem();
        if (itemNum == -1)
        {
            return;
        }

        int coverImageState = coverImageStates.get(itemNum);
        // Recording RetryLoading for a Failed item lets the completion decide between Failed and
        // Broken.
        coverImageStates.set(itemNum, (coverImageState == KGCoverStateFailed ? KGCoverStateRetryLoading : KGCoverStateLoading));

        setLoadingCover(true);

        final Document finalDoc = documents.get(itemNum);
        final View view = views.get(itemNum);
        // The target size is read from the image view on the main thread, before the background
        // work starts.
        final Size coverSize = new Size(view.findViewWithTag(DocumentPickerTags.CoverImage).getWidth(), view.findViewWithTag(DocumentPickerTags.CoverImage).getHeight());
        final DocumentPickerSource finalDocPicker = this;

        Dispatch.globalQueue(0).post(new Runnable() {
            public void run() {

                Bitmap finalImage = finalDoc.coverImage(coverSize);

                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {

                        // While the fetch ran, documents may have been replaced or the item reset,
                        // so the result is applied only if the document is still listed and its
                        // state is still in flight.
                        if (documents != null)
                        {
                            int index = documents.indexOf(finalDoc);
                            if (index != -1)
                            {
                                // bail if updated in the mean time
                                int coverImageState = coverImageStates.get(index);
                                if (coverImageState == KGCoverStateLoading || coverImageState == KGCoverStateRetryLoading)
                                {
                                    if (finalImage != null)
                                    {
                                        View view = views.get(index);

                                        ImageView coverView = (ImageView) view.findViewWithTag(DocumentPickerTags.CoverImage);
                                        forceImageUpdate(coverView, finalImage);

                                        View monitorView = view.findViewWithTag(DocumentPickerTags.ActivityMonitor);

                                        if (monitorView != null)
                                        {
                                            monitorView.setVisibility(View.GONE);
                                        }

                                        coverImageStates.set(index, KGCoverStateReady);
                                    }
                                    else
                                    {
                                        // flag finished state
                                        coverImageStates.set(index, coverImageState == KGCoverStateLoading ? KGCoverStateFailed : KGCoverStateBroken);
                                    }
                                }
                            }
                        }

                        // Cleared on every path and followed by a new scheduling pass, so the
                        // queue drains one item per pass until nextQueuedItem returns -1.
                        setLoadingCover(false);
                        Dispatch.performSelectorAfterDelay(finalDocPicker, "scheduleCoverUpdates", null, 0);
                    }
                });
            }
        });
    }


    void setButtonTitles(ArrayList<String> value)
    {
        buttonTitles = value;
    }

    void setCoverImageStates(ArrayList<Integer> value)
    {
        coverImageStates = value;
    }

    /**
     * On a change of delegate, the old delegate is told every view was removed and the new one is
     * told every view's controls were added. Assigning the same delegate again does nothing.
     */
    public void setDelegate(DocumentPickerSourceDelegate value)
    {
        if (value != delegate)
        {
            if (views != null && delegate != null)
            {
                for (int i = 0; i < views.size(); i++)
                {

                    Document document = documents.get(i);
                    View v = views.get(i);

                    delegate.documentPickerSourceDidRemoveDocument(this, document, v);
                }
            }

            delegate = value;

            if (views != null && delegate != null)
            {
                for (int i = 0; i < views.size(); i++)
                {
                    Document document = documents.get(i);
                    View v = views.get(i);

                    delegate.documentPickerSourceDidAddControlsForDocument(this, document, v);
                }
            }
        }
    }


    /**
     * Order matters: old observers are removed while documents still holds the old list, and the
     * new list is copied and observed before the rebuild. Because the list is copied, later
     * changes to the caller's list do not affect this object.
     */
    public void setDocuments(ArrayList<Document> value)
    {
        if (value != documents)
        {
            setPriorityDocument(null); // force for scheduleCoverUpdates

            removeDownloadObservers();

            ArrayList<Document> oldValue = documents;
            documents = (value != null) ? new ArrayList<Document>(value) : null;
            addDownloadObservers();

            refreshWithPreviousDocuments(oldValue);
        }
    }

    void setLoadingCover(boolean value)
    {
        loadingCover = value;
    }


    public void setPriorityDocument(Document value)
    {
        priorityDocument = value;
    }

    void setViews(ArrayList<View> value)
    {
        views = value;
    }

    /**
     * True only when both dimensions exceed the scene size. For a 768x1024 scene, a 1000x1200
     * image gives true and a 1000x900 image gives false.
     */
    boolean shouldScaleImage(Bitmap image, Size sceneSize)
    {
        boolean scale = false;

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        if (imageWidth > sceneSize.width && imageHeight > sceneSize.height)
        {
            scale = true;
        }

        return scale;
    }

    /**
     * A visible item that is Hidden or NeedsRefresh becomes Queued, with the spinner shown only
     * for Hidden, and a scheduling pass is posted. A non-visible item in any other state returns
     * to Hidden and has its bitmap cleared and recycled. Visible items that are already queued,
     * loading or ready are left unchanged.
     */
    void updateCoverImageForItem(int i)
    {
        View itemView = views.get(i);
        int coverImageState = (int) coverImageStates.get(i);

        View monitorView = itemView.findViewWithTag(DocumentPickerTags.ActivityMonitor);

        if (itemView.getVisibility() == View.VISIBLE)
        {
            if (coverImageState == KGCoverStateHidden || coverImageState == KGCoverStateNeedsRefresh)
            {
                coverImageStates.set(i, KGCoverStateQueued);

                if (monitorView != null)
                {
                    monitorView.setVisibility(coverImageState == KGCoverStateNeedsRefresh ? View.GONE : View.VISIBLE);
                }

                Dispatch.performSelectorAfterDelay(this, "scheduleCoverUpdates", null, 0);
            }
        }
        else if (coverImageState != KGCoverStateHidden)
        {
            coverImageStates.set(i, KGCoverStateHidden);

            if (monitorView != null)
            {
                monitorView.setVisibility(View.GONE);
            }

            ImageView coverView = (ImageView) itemView.findViewWithTag(DocumentPickerTags.CoverImage);
            forceImageUpdate(coverView, null);
        }
    }



    ArrayList<View> views()
    {
        return views;
    }
}
