/*
 * Checks the image gallery that a story page's script opens through its web bridge, under
 * Robolectric. Each test calls open with a request: either JSON listing images with captions and a
 * start index, or a bare image path. It then inspects the gallery through the pager's current
 * page, reading TextViews with text, the image's zoom with scale, and replaying finger gestures
 * built by touch. Class setup runs StandIns.start once, and every test first runs
 * Reader.sameProcess and grants the notification permission.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.Reader.bridge;
import static com.altero.pugpigbolt.Reader.js;
import static com.altero.pugpigbolt.Reader.page;
import static com.altero.pugpigbolt.Reader.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.views.ContentWebLayout;
import com.altero.pugpigbolt.ui.views.ZoomableImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image gallery (ImageGalleryActivity) a story page opens through its bridge: pages, captions, zoom, dismiss. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** What coastal-walks.html's "View the photos" button sends. */
    private static final String PHOTOS = "{\"index\":0,\"images\":["
            + "{\"url\":\"images/cliffs.png\",\"caption\":\"The cliff path at dusk.\",\"copyright\":\"Example Publishing\"},"
            + "{\"url\":\"images/harbour.png\",\"caption\":\"Boats in the harbour at high tide.\",\"copyright\":\"Example Publishing\"}]}";

    /**
     * Runs once, before any test in this class.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void sameProcess() throws Exception {
        // Runs before each test, ahead of the permission grant below.
        Reader.sameProcess();
        // the reader allowed notifications when the app first asked (its third screen asks; AppStart can't follow that)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void storyPhotosOpenInTheGalleryWithTheirCaptions() throws Exception {
        Activity gallery = open(PHOTOS);
        View page = page(gallery, R.id.imagepager);
        // The first item of the request is shown because its index is 0.
        assertEquals("The cliff path at dusk.", text(page, R.id.gallery_caption));
        assertEquals("Example Publishing", text(page, R.id.gallery_copyright));
        // The count is the one-based position over the list size: the first of two images reads "1
        // of 2".
        assertEquals("1 of 2", text(page, R.id.gallery_count));

        ZoomableImageView image = page.findViewById(R.id.gallery_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The cast assumes the gallery set a BitmapDrawable; any other drawable makes the test
        // fail with ClassCastException.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }

    @Test
    public void swipingShowsTheNextPhoto() throws Exception {
        Activity gallery = open(PHOTOS);
        ((ViewPager2) gallery.findViewById(R.id.imagepager)).setCurrentItem(1);
        AppStart.settle();

        // The page is read only after AppStart.settle(), so the assertions see the page the pager
        // moved to.
        View page = page(gallery, R.id.imagepager);
        assertEquals("Boats in the harbour at high tide.", text(page, R.id.gallery_caption));
        assertEquals("2 of 2", text(page, R.id.gallery_count));
    }

    @Test
    public void pinchZoomsThePhoto() throws Exception {
        ZoomableImageView image = page(open(PHOTOS), R.id.imagepager).findViewById(R.id.gallery_image);
        // The scale the image was fitted at before any gesture; the pinch is measured against it.
        float fitted = scale(image);

        // Every event uses this one down time, so the five events form a single gesture.
        long down = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 100));
        // A second finger goes down at x 140. Its pointer index 1 is shifted into the action's
        // index bits, and the two fingers start 40 px apart.
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100));
        // The second finger moves to x 180, so the span grows from 40 to 80 px. That is a pinch
        // factor of 80 / 40 = 2.
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100, 100, 180, 100));
        // The second finger lifts first, so the final ACTION_UP carries only the one remaining
        // pointer.
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 180, 100));
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 100, 100));
        // Expects exactly that factor of 2 on the fitted scale, within 0.01.
        assertEquals(2 * fitted, scale(image), 0.01f);
    }

    @Test
    public void tapOnTheUnzoomedPhotoClosesTheGallery() throws Exception {
        Activity gallery = open(PHOTOS);
        ZoomableImageView image = page(gallery, R.id.imagepager).findViewById(R.id.gallery_image);
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point with no move in between count as a tap, and the image
        // is still at its fitted scale.
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 100, 100));
        AppStart.settle();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void galleryStartsAtTheRequestedPhotoWithinTheList() throws Exception {
        // Index 7 lies past the two-image list; the pager is expected on item 1, the last one,
        // rather than out of range.
        Activity gallery = open(PHOTOS.replace("\"index\":0", "\"index\":7"));
        assertEquals(1, ((ViewPager2) gallery.findViewById(R.id.imagepager)).getCurrentItem());
    }

    @Test
    public void singlePhotoByUrlHasNoCount() throws Exception {
        // A bare path instead of JSON gives a one-item gallery.
        Activity gallery = open("images/harbour.png");
        assertEquals(1, ((ViewPager2) gallery.findViewById(R.id.imagepager)).getAdapter().getItemCount());
        View page = page(gallery, R.id.imagepager);
        // With a single image the count view is GONE, not merely empty.
        assertEquals(View.GONE, page.findViewById(R.id.gallery_count).getVisibility());
        assertNotNull(((ZoomableImageView) page.findViewById(R.id.gallery_image)).getDrawable());
    }

    @Test
    public void requestWithoutPhotosClosesTheGallery() throws Exception {
        // An empty images array leaves nothing to show, so the activity is already finishing when
        // open returns.
        assertTrue(open("{\"images\":[]}").isFinishing());
    }

    @Test
    public void photoTheServerCannotGiveKeepsTheProgress() throws Exception {
        // The image URL names port 1 of the live host, where no image is given. The caption still
        // shows from the request, while the progress view stays up and the image never becomes
        // visible.
        View page = page(open("{\"images\":[{\"url\":\"https://news.example.com:1/editions/june-2024/images/cliffs.png\",\"caption\":\"Cliffs\"}]}"), R.id.imagepager);
        assertEquals("Cliffs", text(page, R.id.gallery_caption));
        assertEquals(View.VISIBLE, page.findViewById(R.id.gallery_progress).getVisibility());
        assertTrue(page.findViewById(R.id.gallery_image).getVisibility() != View.VISIBLE);
    }

    /** Reads coastal-walks from its edition; its page's script asks the bridge for the gallery. */
    private static Activity open(String request) throws Exception {
        // Reads the story into the main pager, finds the web view inside its ContentWebLayout, and
        // calls openImageGallery on that view's bridge with the request. Reader.follow then
        // returns the activity that call started.
        View story = page(Reader.read("june-2024", "coastal-walks"), R.id.viewpager);
        js(bridge(view(story, ContentWebLayout.class).findViewById(R.id.webview)), "openImageGallery", request);
        Activity gallery = Reader.follow();
        // Guards the callers, which treat the result as the gallery.
        assertTrue(gallery instanceof ImageGalleryActivity);
        return gallery;
    }

    private static String text(View page, int id) {
        // Throws NullPointerException if the page has no view with that id.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static float scale(ZoomableImageView image) {
        // Matrix.getValues fills all nine entries of the 3×3 matrix row by row. MSCALE_X is the
        // horizontal scale, which here is the zoom factor.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** A touch at the given points (one per finger). */
    private static MotionEvent touch(long downTime, int action, float... xy) {
        // xy holds x, y pairs: four values give two pointers, and an odd trailing value is dropped
        // by the integer division.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal the indices, so pointer index 1 in an action means the finger at xy[2],
            // xy[3].
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event time is taken now, after downTime. Meta state, button state, device id, edge
        // flags, source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
