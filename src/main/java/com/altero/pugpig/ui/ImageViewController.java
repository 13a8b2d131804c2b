package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The full-screen viewer of the images of a page (pugpig://onImageClick/n): pages through them from the n-th, zoomable,
 * with each image's caption (its figure's figcaption, else its alt), copyright (data-copyright) and position.
 */
public class ImageViewController extends AppCompatViewController {

    /**
     * Matches each img start tag in any letter case.
     */
    private static final Pattern IMAGE = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * A name=value pair in double or single quotes; group 2 or group 3 holds the value, and
     * unquoted values do not match.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    /**
     * DOTALL lets a figure span lines; the lazy match ends it at the first closing tag.
     */
    private static final Pattern FIGURE = Pattern.compile("<figure\\b.*?</figure>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern FIGCAPTION = Pattern.compile("<figcaption\\b[^>]*>(.*?)</figcaption>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Parallel lists, one slot per img tag in page order; a urls slot is null when the tag has no
     * usable src.
     */
    private final ArrayList<URL> urls = new ArrayList<>();
    private final ArrayList<String> captions = new ArrayList<>();
    private final ArrayList<String> copyrights = new ArrayList<>();
    /**
     * The index of the image shown, kept in step with the pager.
     */
    private int pageNumber;
    private int backgroundColor = Color.BLACK;
    private boolean captionOverlaysImage = true;
    private boolean showsPositionIndicator = true;
    private Label captionLabel;
    private Label copyrightLabel;
    private Label positionLabel;
    private ViewPager2 pager;
    private View content;

    /** Reads the images of the control's current page; index is the position of the tapped one among them. */
    private void init(PagedDocControl control, String index) {
        captionLabel = new Label(this);
        copyrightLabel = new Label(this);
        positionLabel = new Label(this);

        DocumentDataSource dataSource = control.dataSource();
        int page = control.pageNumber();
        // With no data source, or the control's page out of range, there is no page URL or HTML,
        // and all three lists stay empty.
        URL pageURL = dataSource == null || page < 0 || page >= dataSource.numberOfPages() ? null : dataSource.urlForPageNumber(page);
        String html = pageURL == null ? null : StringUtils.stringWithContentsOfURL(pageURL);

        if (html != null)
            readImages(html, pageURL);
        // The index string is parsed (0 when unparseable) and clamped. "7" with 3 images gives 2;
        // with no images, min gives -1 and max then gives 0.
        pageNumber = Math.max(0, Math.min(PPStringUtils.intFromString(index, 0), urls.size() - 1));
    }

    private void readImages(String html, URL baseURL) {
        ArrayList<int[]> figures = new ArrayList<>();
        ArrayList<String> figureCaptions = new ArrayList<>();

        for (Matcher figure = FIGURE.matcher(html); figure.find(); ) {
            // Only a figure's first figcaption counts, reduced to plain text; a figure without one
            // records a null caption.
            Matcher caption = FIGCAPTION.matcher(figure.group());
            figures.add(new int[] { figure.start(), figure.end() });
            figureCaptions.add(caption.find() ? text(caption.group(1)) : null);
        }

        for (Matcher image = IMAGE.matcher(html); image.find(); ) {
            HashMap<String, String> attributes = new HashMap<>();
            for (Matcher attribute = ATTRIBUTE.matcher(image.group()); attribute.find(); )
                attributes.put(attribute.group(1).toLowerCase(Locale.ROOT), attribute.group(2) != null ? attribute.group(2) : attribute.group(3));

            String caption = null;
            for (int i = 0; i < figures.size(); i++) {
                // Offsets decide whether the image lies inside a figure; when several figures
                // contain it, the last one listed wins.
                if (figures.get(i)[0] < image.start() && image.end() <= figures.get(i)[1])
                    caption = figureCaptions.get(i);
            }

            // The src is unescaped as HTML text, so an entity such as &amp; becomes &.
            String src = text(attributes.get("src"));
            // An empty src gives a null URL; a relative one is resolved against the page's URL.
            urls.add(TextUtils.isEmpty(src) ? null : URLUtils.URLWithString(src, baseURL));
            // The figure's caption comes first; the alt text is used only without one.
            captions.add(caption != null ? caption : text(attributes.get("alt")));
            copyrights.add(text(attributes.get("data-copyright")));
        }
    }

    private static String text(String html) {
        // Markup is turned into plain text and trimmed; null stays null.
        return html == null ? null : DeprecatedUtils.fromHtml(html).toString().trim();
    }

    public Label captionLabel() {
        return captionLabel;
    }

    public Label copyrightLabel() {
        return copyrightLabel;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setCaptionOverlaysImage(boolean value) {
        captionOverlaysImage = value;
    }

    public void setShowsPositionIndicator(boolean value) {
        showsPositionIndicator = value;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public int numberOfPages() {
        return urls.size();
    }

    public URL urlForPageNumber(int page) {
        // Null for an image whose tag had no usable src; an index out of range throws.
        return urls.get(page);
    }

    /** Builds the views once the labels are styled. */
    @Override
    public void init() {
        // No labels means the private init never ran, so nothing is built and onCreate attaches
        // nothing.
        if (captionLabel == null)
            return;

        // Eight density-independent units of padding around the labels.
        int padding = (int) PPTheme.dpToPixels(8);
        FrameLayout frame = new FrameLayout(this);
        LinearLayout captionView = new LinearLayout(this);

        frame.setBackgroundColor(backgroundColor);
        pager = new ViewPager2(this);
        pager.setAdapter(new ImageAdapter());
        // Opens at the starting image without a scroll animation.
        pager.setCurrentItem(pageNumber, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps pageNumber in step with the pager, then shows that image's texts.
                pageNumber = position;
                updateLabels();
            }
        });
        frame.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        positionLabel.setTextColor(Color.WHITE);
        positionLabel.setPadding(padding, padding, padding, padding);
        frame.addView(positionLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        captionView.setOrientation(LinearLayout.VERTICAL);
        for (Label label : new Label[] { captionLabel, copyrightLabel }) {
            label.setPadding(padding, padding, padding, padding);
            captionView.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The caption sits over the bottom of the images, or, when that is off, in a column below
        // them.
        if (captionOverlaysImage) {
            frame.addView(captionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            content = frame;
        } else {
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setBackgroundColor(backgroundColor);
            // Height 0 with weight 1 lets the images take whatever height the caption leaves.
            column.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            column.addView(captionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content = column;
        }
        // Fills the labels for the starting image.
        updateLabels();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is attached unless init() built the content and the controller has a view to
        // hold it.
        if (content != null && view() != null)
            view().addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void updateLabels() {
        // False only when there are no images: pageNumber is then 0 and the list is empty.
        boolean hasImage = pageNumber < urls.size();

        showText(captionLabel, hasImage ? captions.get(pageNumber) : null);
        showText(copyrightLabel, hasImage ? copyrights.get(pageNumber) : null);
        // E.g. the second of three images reads "2 / 3".
        positionLabel.setText(StringUtils.machineFormat("%d / %d", pageNumber + 1, urls.size()));
        // Hidden for a single image, or when the indicator is turned off.
        positionLabel.setVisibility(showsPositionIndicator && urls.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private static void showText(Label label, String text) {
        label.setText(text);
        // Null or empty text hides the label entirely (GONE), so it takes no space.
        label.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    // shows the image once its frame has a size, which the zoomable view fits it to
    private static void showImage(ZoomableImageView view, Bitmap image) {
        // The parent is the pager item's frame made in onCreateViewHolder.
        View frame = (View) view.getParent();

        // A width of 0 means the frame is not laid out yet, so the bitmap waits for the next
        // layout of the image view.
        if (frame != null && frame.getWidth() > 0) {
            view.setImageBitmap(image);
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                    // One-shot: the listener removes itself, and sets the bitmap only if the view
                    // is still attached.
                    v.removeOnLayoutChangeListener(this);
                    if (v.getParent() != null)
                        view.setImageBitmap(image);
                }
            });
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return urls.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            ZoomableImageView image = new ZoomableImageView(parent.getContext());

            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setBackgroundColor(backgroundColor);
            image.setOnDismiss(ImageViewController.this::dismissViewController);
            // While an image is zoomed the pager ignores swipes, so drags pan the image instead of
            // turning the page.
            image.setOnZoomChanged(zoomed -> pager.setUserInputEnabled(!zoomed));
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(frame) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ZoomableImageView image = (ZoomableImageView) ((FrameLayout) holder.itemView).getChildAt(0);
            URL url = urls.get(position);
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // A recycled view would otherwise show its previous bitmap until the new one loads.
            image.setImageDrawable(null);
            if (url != null) {
                Dispatch.globalQueue(0).post(() -> {
                    // Fetched and decoded on a background queue, scaled to at most the screen's
                    // pixel size.
                    Bitmap bitmap = BitmapUtils.decodeByteArrayWithSizeLimit(DataUtils.dataWithContentsOfURL(url), metrics.widthPixels, metrics.heightPixels);
                    Dispatch.mainQueue().post(() -> {
                        // If the holder has been rebound to another position in the meantime, or
                        // decoding failed, the bitmap is dropped.
                        if (bitmap != null && holder.getBindingAdapterPosition() == position)
                            showImage(image, bitmap);
                    });
                });
            }
        }
    }
}
