/*
 * Opens a full-screen image pager from a request string and an optional story. start passes both
 * as extras, and the story travels as its string form. onCreate rebuilds the Story, and
 * parseImages turns the request into GalleryImage entries plus a starting index. The pager adapter
 * then shows them, and the activity finishes if none were found. enableImageViewingForWebView
 * injects a script whose clicks send {index, images} JSON, a shape parseImages accepts, to the
 * page bridge's openImageGallery. setScrollingEnabled lets the pages turn swiping between images
 * on and off.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBinding;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.actions.ImageGalleryActions;
import com.altero.pugpigbolt.ui.adapter.ImageGalleryAdapter;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows images full screen, one per page, with zoom, caption, copyright and position.
 * The images come as one image URL, or as JSON: an array of images, or {"images": [...], "index": n}
 * where each image is a URL or {"url", "caption", "copyright"}. Relative URLs resolve against the story.
 */
public class ImageGalleryActivity extends BaseActivity implements ImageGalleryActions {

    private static final String IMAGES = "ImageGalleryActivity.IMAGES";
    private static final String STORY_JSON = "ImageGalleryActivity.STORY_JSON";

    // Makes each image of a page that is not a link open the gallery of the page's images at that image
    private static final String IMAGE_VIEWING_SCRIPT =
            "(function() {" +
            "  if (window.pugpigImageViewingEnabled || !window.pugpigBridgeService) return;" +
            "  window.pugpigImageViewingEnabled = true;" +
            "  var images = Array.prototype.filter.call(document.querySelectorAll('img'), function(img) { return !img.closest('a'); });" +
            "  var caption = function(img) {" +
            "    var figure = img.closest('figure');" +
            "    var figcaption = figure ? figure.querySelector('figcaption') : null;" +
            "    return figcaption ? figcaption.textContent : (img.getAttribute('alt') || '');" +
            "  };" +
            "  images.forEach(function(img, index) {" +
            "    img.addEventListener('click', function(event) {" +
            "      event.preventDefault();" +
            "      window.pugpigBridgeService.openImageGallery(JSON.stringify({index: index, images: images.map(function(i) {" +
            "        return {url: i.currentSrc || i.src, caption: caption(i), copyright: i.getAttribute('data-copyright') || ''};" +
            "      })}));" +
            "    });" +
            "  });" +
            "})();";

    private ActivityImageGalleryBinding binding;

    /**
     * A null activity or an empty request starts nothing. Without a story, relative image URLs are
     * left unresolved in addImage.
     */
    public static void start(Activity activity, String images, Story story) {
        if (activity == null || TextUtils.isEmpty(images)) return;

        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        intent.putExtra(IMAGES, images);
        if (story != null) {
            intent.putExtra(STORY_JSON, story.toString());
        }
        activity.startActivity(intent);
    }

    /**
     * The script sets a window flag on its first run, so evaluating it again on the same page adds
     * no second set of click listeners. It also does nothing where the page has no bridge object.
     */
    public static void enableImageViewingForWebView(BoltWebView webView) {
        if (webView != null) {
            webView.evaluateJavascript(IMAGE_VIEWING_SCRIPT, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_image_gallery);
        binding.setTheme(App.getTheme());
        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getContent_image_backgroundColour());
        binding.imagepager.setBackgroundColor(App.getTheme().getContent_image_backgroundColour());

        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, getSupportFragmentManager());

        String storyJson = getIntent().getStringExtra(STORY_JSON);
        Story story = storyJson != null ? new Story(storyJson) : null;

        List<ImageGalleryAdapter.GalleryImage> images = new ArrayList<>();
        int index = parseImages(getIntent().getStringExtra(IMAGES), story, images);
        if (images.isEmpty()) {
            App.getLog().w("Image gallery opened without images");
            finish();
            return;
        }

        binding.imagepager.setAdapter(new ImageGalleryAdapter(this, images));
        // The index is clamped to the list. With 3 images, an index of 5 becomes min(5, 2) = 2 and
        // -1 becomes 0. Passing false jumps to the page without a smooth scroll.
        binding.imagepager.setCurrentItem(Math.max(0, Math.min(index, images.size() - 1)), false);
    }

    /**
     * Fills images from the gallery request.
     * @return the index of the image to show first
     */
    static int parseImages(String request, Story story, List<ImageGalleryAdapter.GalleryImage> images) {
        // An empty request adds nothing, and onCreate then finishes the screen.
        if (TextUtils.isEmpty(request)) return 0;

        Object json;
        try {
            // Only the first JSON value is read. Text that is not JSON, such as a bare URL, ends
            // up as a non-JSON value or throws, and either way reaches the plain-URL branch.
            json = new JSONTokener(request.trim()).nextValue();
        } catch (Exception e) {
            json = null;
        }

        int index = 0;
        JSONArray list = null;
        // Four shapes are accepted: a JSON array, an object holding "images", a single image
        // object, and anything else taken as one URL.
        if (json instanceof JSONArray) {
            list = (JSONArray) json;
        } else if (json instanceof JSONObject && ((JSONObject) json).has("images")) {
            list = ((JSONObject) json).optJSONArray("images");
            // Only the wrapping object can carry a start index. Every other shape starts at 0.
            index = ((JSONObject) json).optInt("index", 0);
        } else if (json instanceof JSONObject) {
            addImage(images, (JSONObject) json, story);
        } else {
            // A plain image URL
            addImage(images, imageWithUrl(request.trim()), story);
        }

        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject image = list.optJSONObject(i);
                // An entry that is not an object is read as a URL string and wrapped so addImage
                // handles both forms the same way.
                addImage(images, image != null ? image : imageWithUrl(list.optString(i)), story);
            }
        }
        return index;
    }

    private static JSONObject imageWithUrl(String url) {
        JSONObject image = new JSONObject();
        JSONUtils.put(image, "url", url);
        return image;
    }

    private static void addImage(List<ImageGalleryAdapter.GalleryImage> images, JSONObject image, Story story) {
        // optString gives an empty string when "url" is absent, and such entries are dropped.
        String url = image.optString("url");
        if (TextUtils.isEmpty(url)) return;

        if (story != null && !url.contains(":")) {
            url = story.resolveRelativeUrl(url);
        }
        // Local server URLs are fetched from their source, through the app's cache
        url = App.getURLWriter().sourceURL(url);
        images.add(new ImageGalleryAdapter.GalleryImage(url, image.optString("caption"), image.optString("copyright")));
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        // Called through ImageGalleryActions. It only blocks the user from swiping between pages;
        // it does not block programmatic page changes.
        binding.imagepager.setUserInputEnabled(enabled);
    }
}
