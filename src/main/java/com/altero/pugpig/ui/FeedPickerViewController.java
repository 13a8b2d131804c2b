/*
 * Shows a screen listing the app's configured endpoints and switches the app to whichever one the
 * user taps. init loads the endpoint list from the shared config. onCreate builds the background,
 * the optional logo, the optional intro label, the title and the table as subviews with
 * placeholder frames. viewDidLoad applies theme colours and fonts and derives the row height.
 * layoutSubviews then anchors the list to the bottom edge, stacks the title and intro above it and
 * puts the logo near the top, so it needs both the endpoint list and the row height to be set
 * first.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends AppCompatViewController implements TableView.Delegate, TableView.DataSource {

    private RelativeLayout view;

    private Label titleLabel;
    private Label introLabel;
    private ImageView logoImage;

    private TableView feedListView;
    private ImageView backgroundImage;

    private AppDelegate appDelegate;

    /**
     * Endpoint dictionaries from the shared config: each row shows an entry's "Name" value, and
     * selecting a row uses its "URL" value.
     */
    private ArrayList feeds;
    /**
     * Set in viewDidLoad. It is also the unit for the layout gaps (half a row) and for the list's
     * preferred minimum height (two and a half rows).
     */
    private float cellHeight;

    private static final int cellLabelId = 1;
    private static final float textFontSize = 24.0f;

    public FeedPickerViewController() {
        super(R.layout.plainview);
    }

    /**
     * Recomputes every frame from the current view size, so it can run again after a rotation and
     * before the screen appears.
     */
    private void layoutSubviews() {
        final PPTheme theme = PPTheme.currentTheme();

        // Screen margin
        float margin = theme.scaleToDisplayDensity(PPTheme.isPhone() ? 20.f : 40.f);
        float extraMargin = cellHeight * 0.5f;

        // Feed
        int maxLines = theme.intForKey("Feeds.List.NumberOfLines", 0);
        // A theme value of 0 (the default) puts no cap on the visible rows; with a cap of 5 and 8
        // feeds, the list shows 5 rows and scrolls.
        boolean enableScrolling = false;

        int numLines = feeds.size();
        if (maxLines > 0  && numLines > maxLines) {
            enableScrolling = true;
            numLines = maxLines;
        }

        Rect viewFrame = PPViewUtils.getViewFrame(view);
        // The list is centred and at most 400 density-scaled units wide, or narrower when the view
        // minus both margins is smaller.
        float feedListViewWidth = Math.min(viewFrame.size.width - margin * 2.f, theme.scaleToDisplayDensity(400.f));
        float feedListViewHeight = cellHeight * numLines;

        // Logo
        float logoHeight = logoImage != null ? viewFrame.size.height * 0.5f : 0.f;
        // The logo starts at half the view height and may shrink to half of that before it is
        // dropped; it sits one gap below the status bar.
        float logoHeightMin = logoHeight * 0.5f;
        float logoOriginY = logoImage  != null ? extraMargin + PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height) : 0.f;

        // Copy - set the height to the actual size of the intro text to prevent a big gap between it & the logo
        float introLabelHeight = introLabel != null ? PPStringUtils.stringSizeWithLabel(introLabel.getText(), introLabel, new Size(viewFrame.size.width - margin * 2.f, 32767.f)).height : 0.f;

        // Title
        float titleLabelHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(viewFrame.size.width - margin * 2.f, 32767.f)).height;

        // Preferred space
        float preferredSpace = cellHeight * 2.5f;

        // Bottom margin
        float bottomMargin = margin;

        // Space left for the list once margins, title, intro text and logo are placed
        float availableSpaceForLogoAndIntroText = viewFrame.size.height - margin * 2.f - extraMargin - titleLabelHeight - introLabelHeight - (introLabelHeight > 0.f ? extraMargin : 0.f) - logoHeight - logoOriginY;

        // This is negative when there is more room than the preferred two and a half rows. For
        // example, with a view 1000 high, margin 40, row 40 (gap 20), title 30, no intro and a 500
        // logo starting at 45, available space is 1000-80-20-30-500-45 = 325, so extraSpace is
        // 100-325 = -225 and the list may use all 325.
        float extraSpace = preferredSpace - availableSpaceForLogoAndIntroText;

        if (extraSpace > 0.f) {
            // Shrink the logo first
            logoHeight -= extraSpace;

            // logoHeight is now the original height minus extraSpace, so adding extraSpace back
            // hands the list the whole original logo height plus its top offset.
            if (logoHeight < logoHeightMin) {
                // If logo would be too small, drop it and hand its space to the list
                preferredSpace = availableSpaceForLogoAndIntroText + (logoHeight + logoOriginY + extraSpace);
                logoHeight = 0.f;
                logoOriginY = 0.f;
            }
        } else {
            preferredSpace = availableSpaceForLogoAndIntroText;
        }

        // A list taller than its space is clipped and made scrollable: 10 rows of 40 (400) against
        // 325 of space show 325 and scroll.
        if (feedListViewHeight > preferredSpace) {
            feedListViewHeight = preferredSpace;
            enableScrolling = true;
        }

        // Layout the background image
        PPViewUtils.setViewFrame(backgroundImage, new Rect(0.f, 0.f, viewFrame.size.width, viewFrame.size.height));

        // Reapplies the orientation-specific background on every layout pass.
        setBackground(Application.orientation());

        // Layout the TableView
        PPViewUtils.setViewFrame(feedListView, new Rect((viewFrame.size.width - feedListViewWidth) / 2.f, viewFrame.size.height - bottomMargin - feedListViewHeight, feedListViewWidth, feedListViewHeight));

        // The title sits one gap above the list's top edge and the intro one gap above the title,
        // so both move with the list height.
        PPViewUtils.setViewFrame(titleLabel, new Rect(0.f, PPViewUtils.getViewFrame(feedListView).origin.y - extraMargin - titleLabelHeight, viewFrame.size.width, titleLabelHeight));
        if (introLabel != null) {
            PPViewUtils.setViewFrame(introLabel, new Rect(0.f, PPViewUtils.getViewFrame(titleLabel).origin.y - extraMargin - introLabelHeight, viewFrame.size.width, introLabelHeight));
        }

        // Layout the logo
        if (logoImage != null) {
            PPViewUtils.setViewFrame(logoImage, new Rect(0.f, logoOriginY, viewFrame.size.width, logoHeight));
        }

        // Set scrolling
        feedListView.setVerticalScrollBarEnabled(enableScrolling);
    }

    /**
     * A resource id of 0 means the theme has no image for that orientation, and the image set
     * earlier stays.
     */
    private void setBackground(int orientation) {
        PPTheme theme = PPTheme.currentTheme();

        final int bgResId = theme.imageForKey(orientation == Configuration.ORIENTATION_PORTRAIT ? "Feeds.BackgroundImage.Portrait" : "Feeds.BackgroundImage.Landscape");

        if(bgResId != 0) {
            backgroundImage.setImageResource(bgResId);
        }
    }

    private void setup() {
        PPConfig sharedConfig = PPConfig.sharedConfig();

        // Row selection calls resetActiveEndpoint on this delegate, so the application delegate
        // must be an AppDelegate.
        appDelegate = (AppDelegate) Application.delegate();

        // Set up a list with the available endpoints
        feeds = sharedConfig.endpoints();
    }

    // -- ViewController Callbacks ---
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);

        layoutSubviews();
    }

    public void init() {
        PPTheme.currentTheme().setOrientation(this, "Feeds.LockOrientation");

        setup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.view = (RelativeLayout) findViewById(R.id.root);

        final PPTheme theme = PPTheme.currentTheme();

        // Every subview starts with the same square placeholder frame, and layoutSubviews replaces
        // each one.
        final float width = theme.scaleToDisplaySize(1024);
        final float height = theme.scaleToDisplaySize(1024);

        final Rect frame = new Rect(0, 0, width, height);

        backgroundImage = new ImageView(getContext());
        PPViewUtils.addSubview(view, backgroundImage, frame, 18);

        // Optional logo image
        final int logoResId = PPTheme.currentTheme().imageForResourceName("feedlogo");

        // The logo and the intro label exist only when their resource or text is present; a null
        // field drops them from the layout sums.
        if (logoResId != 0) {
            logoImage = new ImageView(getContext());
            logoImage.setImageResource(logoResId);
            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            PPViewUtils.addSubview(view, logoImage, frame, 18);
        }

        final String introText = PPStringUtils.get(R.string.pugpig_copy_feeds);

        if (introText != null && !introText.isEmpty()) {
            introLabel = new Label(getContext());
            introLabel.setText(introText);
            PPViewUtils.addSubview(view, introLabel, frame, 18);
        }

        titleLabel = new Label(getContext());
        titleLabel.setId(R.id.feedPickerTitleLabel);
        PPViewUtils.addSubview(view, titleLabel, frame, 10);

        feedListView = new TableView(getContext());
        feedListView.setId(R.id.feedPickerTableView);
        feedListView.setScrollbarFadingEnabled(false);
        feedListView.setVerticalScrollBarEnabled(false);
        PPViewUtils.addSubview(view, feedListView, frame, 13);
    }

    //
    // -- Table View Datasource methods ---
    //

    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {

    }

    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {

        // A reused cell already holds its label, which is found again by its tag; only a fresh
        // cell gets a label created and themed.
        ViewGroup ret = tableView.dequeueReusableCellWithIdentifier("FeedCell");

        Label cellLabel;

        final Integer labelTag = Integer.valueOf(cellLabelId);

        if (ret == null) {

            final PPTheme theme = PPTheme.currentTheme();

            ret = tableView.cellWithIdentifier("FeedCell");

            ret.setBackgroundColor(Color.TRANSPARENT);
            ((RelativeLayout)ret).setGravity(Gravity.CENTER);

            cellLabel = new Label(this);

            // Set the theme //
            cellLabel.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
            cellLabel.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));
            cellLabel.setGravity(Gravity.CENTER);
            cellLabel.setTag(labelTag);
            // Long feed names are cut with an ellipsis on a single line.
            cellLabel.setMaxLines(1);
            cellLabel.setEllipsize(TextUtils.TruncateAt.END);

            ret.addView(cellLabel);
        } else {
            cellLabel = (Label) ret.findViewWithTag(labelTag);
        }


        // The row index selects the feed dictionary, and its "Name" value becomes the row text.
        cellLabel.setText((String) ((Dictionary) feeds.get(indexPath)).objectForKey("Name"));

        return ret;
    }

    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
        return cellHeight;
    }

    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        return feeds.size();
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        // Switches the app to the chosen feed's "URL" endpoint.
        appDelegate.resetActiveEndpoint((String) ((Dictionary) feeds.get(indexPath)).objectForKey("URL"));
    }

    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        // Returning the index unchanged lets every row be selected.
        return indexPath;
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        final PPTheme theme = PPTheme.currentTheme();

        view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));

        if (introLabel != null) {
            introLabel.setGravity(Gravity.CENTER);

            int introTextColor = theme.colorForKey("Feeds.Copy.TextColor");

            // 65793 marks a colour the theme leaves unspecified
            if (introTextColor == 65793) {
                introTextColor = Color.BLACK;
            }

            introLabel.setTextColor(introTextColor);
            introLabel.setFont(theme.fontForKey("Feeds.Copy.Font", textFontSize * 0.8f));
            introLabel.setMaxLines(0);
        }

        titleLabel.setGravity(Gravity.CENTER);
        int titleTextColor = theme.colorForKey("Feeds.Title.TextColor");

        // Same sentinel check as for the intro colour.
        if (titleTextColor == 65793) {
            titleTextColor = Color.BLACK;
        }

        titleLabel.setTextColor(titleTextColor);
        titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", textFontSize));
        titleLabel.setText(PPStringUtils.get(R.string.pugpig_title_feeds));

        feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));
        feedListView.setDelegate(this);
        feedListView.setDataSource(this);

        // The row height is the height of "Mj" in the list font plus 40 percent; a text height of
        // 20 gives 28. "Mj" covers both cap height and descender.
        cellHeight = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", textFontSize), new Size(32767, 32767)).height * 1.4f;
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Layout uses cellHeight, which viewDidLoad sets.
        layoutSubviews();

        KGAnalyticsManager.sharedInstance().setScreenFeedPicker();
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

    }

    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
        // Swaps in the target orientation's background before the rotation goes ahead;
        // didRotateFromInterfaceOrientation recomputes the frames afterwards.
        setBackground(toInterfaceOrientation);

        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
    }
}
