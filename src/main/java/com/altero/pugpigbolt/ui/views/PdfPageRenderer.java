/*
 * Renders the single page of a downloaded PDF into bitmaps. The constructor saves the response to
 * a local file and opens page 0. Opening, rendering and closing of every instance run under one
 * static lock. A close only flags the instance and queues it. Whichever call next takes the free
 * lock, whether on this instance or another, releases the page and renderer and deletes the file.
 */
package com.altero.pugpigbolt.ui.views;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.DownloaderUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Response;

public class PdfPageRenderer {

    /**
     * Static, so work on different PDFs never overlaps; a render on one page blocks open, render
     * and close on all others.
     */
    private static final ReentrantLock pdfLock = new ReentrantLock();
    /**
     * Instances asked to close but not yet released; a concurrent set, because closePdf may add
     * entries while another thread is draining it.
     */
    private static final Set<PdfPageRenderer> pendingCloses = ConcurrentHashMap.newKeySet();

    private File localPdfFile;
    private PdfRenderer renderer;
    private PdfRenderer.Page pdfPage;
    /**
     * Page size taken from the opened page; both stay 0 if the file could not be saved or opened.
     */
    int pageWidth;
    int pageHeight;
    /**
     * Once true, open and render skip their work, so a queued page is never opened or drawn before
     * its resources are freed.
     */
    private boolean shouldClose = false;

    /**
     * If saving fails, localPdfFile is null, openPdf returns at once, and pdfPage stays null, so
     * both renderInto methods do nothing.
     */
    PdfPageRenderer(Response response) {
        localPdfFile = DownloaderUtils.saveRawResponse(response, "pdf");
        openPdf();
    }

    void onDestroy() {
        closePdf();
    }

    /**
     * Clipped variant: cropRect limits the drawn area and no transform matrix is passed.
     */
    void renderInto(Bitmap bitmap, Rect cropRect) {
        if (pdfPage != null) {
            pdfLock.lock();
            try {
                if (!shouldClose) {
                    long startMs = System.currentTimeMillis();
                    pdfPage.render(bitmap, cropRect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    long endMs = System.currentTimeMillis();
                    // Only renders longer than one second are logged, e.g. 1200 ms logs a warning
                    // and 900 ms does not.
                    if (endMs - startMs > 1000) {
                        App.getLog().w("PDF slow render: %dms", endMs - startMs);
                    }
                }
            } finally {
                pdfLock.unlock();
            }
            // Runs after unlocking, so closes that were queued while this render held the lock are
            // carried out now.
            applyPendingCloses();
        }
    }

    /**
     * Transformed variant: the matrix maps page coordinates into the bitmap and no clip rectangle
     * is passed.
     */
    void renderInto(Bitmap bitmap, Matrix matrix) {
        if (pdfPage != null) {
            pdfLock.lock();
            try {
                if (!shouldClose) {
                    long startMs = System.currentTimeMillis();
                    pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    long endMs = System.currentTimeMillis();
                    if (endMs - startMs > 1000) {
                        App.getLog().w("PDF slow render: %dms", endMs - startMs);
                    }
                }
            } finally {
                pdfLock.unlock();
            }
            applyPendingCloses();
        }
    }

    private void openPdf() {
        if (localPdfFile == null) {
            return;
        }
        pdfLock.lock();
        try {
            // A close requested before this open got the lock means there is nothing to open.
            if (!shouldClose) {
                long startMs = System.currentTimeMillis();
                boolean success = true;
                try {
                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(localPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(fileDescriptor);
                } catch (IOException e) {
                    success = false;
                    App.getLog().w("PDF renderer couldn't use file: %s", e.toString());
                }
                if (success) {
                    int pageCount = renderer.getPageCount();
                    if (pageCount != 1) {
                        App.getLog().w("PDF renderer malformed PDF (%d pages)", pageCount);
                    }
                    // Only page 0 is ever opened; extra pages in the file are logged above and
                    // ignored.
                    pdfPage = renderer.openPage(0);
                    pageWidth = pdfPage.getWidth();
                    pageHeight = pdfPage.getHeight();
                    long endMs = System.currentTimeMillis();
                    App.getLog().i("PDF opened in %dms", endMs - startMs);
                }
            }
        } finally {
            pdfLock.unlock();
        }
        applyPendingCloses();
    }

    private void closePdf() {
        // The flag is set before queueing, so any render that takes the lock after this point
        // skips drawing.
        shouldClose = true;
        pendingCloses.add(this);
        applyPendingCloses();
    }

    private static void applyPendingCloses() {
        // If the lock is busy, the current holder (which may be another page) runs this again after releasing it.
        while (!pendingCloses.isEmpty() && pdfLock.tryLock()) {
            try {
                // Each instance is removed before its resources are freed. The outer loop repeats
                // while entries remain, so instances queued during a pass are also handled.
                for (PdfPageRenderer page : pendingCloses) {
                    pendingCloses.remove(page);
                    if (page.pdfPage != null) {
                        page.pdfPage.close();
                        page.pdfPage = null;
                    }
                    if (page.renderer != null) {
                        page.renderer.close();
                        page.renderer = null;
                    }
                    if (page.localPdfFile != null) {
                        // The file is deleted only after the page and renderer are closed. A
                        // failed delete is only logged, and the field is still cleared.
                        boolean justLoseOk = page.localPdfFile.delete();
                        if (!justLoseOk) {
                            App.getLog().w("PDF couldn't remove temporary file");
                        }
                        page.localPdfFile = null;
                    }
                }
            } finally {
                pdfLock.unlock();
            }
        }
    }
}
