/*
 * Places page web views side by side in a horizontal strip and captures page snapshots into an
 * image store keyed by page number and orientation string. takeSnapshotsForWebView checks the web
 * view's page tag and the orientation and calls scheduleSnapshotForPageNumber. When no image is
 * stored yet, that method queues takeSnapshotWithParms through Dispatch. The queued step saves a
 * bitmap and checks the store again. The completion callback runs once no further snapshot is
 * scheduled, either at once or at the end of a queued step. setDataSource calls
 * Dispatch.cancelPreviousPerformRequest on this object before swapping the source.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.Arrays;

public class SinglePanePartitioning {

    //MARK: Properties
    protected DocumentDataSource dataSource;
    protected DocumentImageStore imageStore;

    //MARK: Methods
    private boolean interfaceOrientationMatchesOrientation(int orientation) {
        // Device orientation 2 matches requested 1, device 1 matches requested 2, and device 3
        // matches any requested value; every other pair, including equal values such as 1 and 1,
        // returns false.
        int deviceOrientation = Application.orientation();

        return ((deviceOrientation == 2 && orientation == 1) ||
                (deviceOrientation == 1 && orientation == 2) ||
                deviceOrientation == 3);

    }

    private boolean scheduleSnapshotForPageNumber(int pageNumber, WebView webView, int orientation, final SnapshotProgressCallback progressCallback,
                                                  final SnapshotCompletionCallback completionCallback) {
        // Orientation is keyed by its decimal string, so orientation 2 is looked up under "2". The
        // queued method is named by a string, so a rename of takeSnapshotWithParms must update it
        // too; arguments travel as a list in the fixed order webView, orientation, pageNumber,
        // progress callback, completion callback, with delay 0. Progress is reported with false
        // before queuing.
        if (!imageStore.hasImageForPageNumber(pageNumber, Integer.toString(orientation))) {
            //Display the progress
            progressCallback.run(false);

            //Schedule the basic snapshot here
            Dispatch.performSelectorAfterDelay(this, "takeSnapshotWithParms", new ArrayList(Arrays.asList(webView, orientation, pageNumber, progressCallback, completionCallback)),0);
            return true;
        }

        return false;
    }

    private void takeSnapshotWithParms(ArrayList parms)
    {
        // The indices must match the list built in scheduleSnapshotForPageNumber; the ints come
        // back boxed, hence the Number casts.
        WebView webView = (WebView)parms.get(0);
        int orientation = ((Number)parms.get(1)).intValue();
        int pageNumber = ((Number)parms.get(2)).intValue();
        SnapshotProgressCallback progressCallback = (SnapshotProgressCallback)parms.get(3);
        SnapshotCompletionCallback completionCallback = (SnapshotCompletionCallback)parms.get(4);
        boolean scheduled = false;

        // Page tag and orientation are checked again because time passes between queuing and this
        // call; if either fails, nothing is saved and the completion callback runs at once.
        if (((Number)webView.getTag()).intValue() == pageNumber && interfaceOrientationMatchesOrientation(orientation)) {
            Bitmap image = webView.getImageFromView();
            imageStore.saveImage(image, pageNumber, Integer.toString(orientation));

            //Display the progress
            progressCallback.run(true);

            //Schedule further images as needed
            scheduled = scheduleSnapshotForPageNumber(pageNumber, webView, orientation, progressCallback, completionCallback);
        }

        // After a save the store is expected to report the image, so scheduling returns false and
        // completion follows. If the store still lacks it, another snapshot is queued and
        // completion waits for that run.
        if (!scheduled) {
            completionCallback.run(webView);
        }
    }

    //MARK: - Public Methods
    //MARK: Properties
    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public void displayWebView(WebView webView, int pageNumber, Size size, int orientation) {
        // Pages sit side by side: page 3 at width 400 gets origin x 1200, y 0 and size 400 by the
        // given height.
        Rect frame = new Rect(pageNumber * size.width, 0, size.width, size.height);
        ViewUtils.setViewFrame(webView, frame);
    }

    public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation)
    {
        return imageStore.hasImageForPageNumber(pageNumber, Integer.toString(orientation));
    }

    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public int numberOfPages() {
        int pageCount = 0;

        // Without a data source the page count is 0.
        if (dataSource != null) {
            pageCount = dataSource.numberOfPages();
        }

        return pageCount;
    }

    public void setDataSource(DocumentDataSource value)
    {
        Dispatch.cancelPreviousPerformRequest(this);
        dataSource = value;
    }

    public void setImageStore(DocumentImageStore value)
    {
        imageStore = value;
    }

    //MARK: Methods
    public Bitmap snapshotForPageNumber(int pageNumber, int orientation, int snapshotIndex) {
        return imageStore.imageForPageNumber(pageNumber, Integer.toString(orientation), snapshotIndex);
    }

    public void takeSnapshotsForWebView(WebView webView, Size size, int orientation, SnapshotProgressCallback progressCallback,
                                        SnapshotCompletionCallback completionCallback) {
        boolean scheduled = false;


        if (dataSource != null)
        {
            //Make sure the index is valid and the orientation matches
            int webViewIndex = ((Number) webView.getTag()).intValue();

            // The web view tag must hold a Number page index; a non-Number tag throws
            // ClassCastException. Example: with 10 pages, tag 9 passes and tag 10 fails. A failed
            // check, a null data source or an image already stored all lead to an immediate
            // completion callback.
            if (webViewIndex >= 0  &&
                    webViewIndex < dataSource.numberOfPages() &&
                    interfaceOrientationMatchesOrientation(orientation))
            {
                scheduled = scheduleSnapshotForPageNumber(webViewIndex, webView, orientation, progressCallback, completionCallback);
            }
        }

        if (!scheduled) {
            completionCallback.run(webView);
        }
    }
}
