/*
 * Customizes a table-of-contents control for article and section rows. setupTableOfContents reads
 * theme values, sizes insets around an optional icon column, styles the title labels and colors,
 * and registers this object as the control's delegate. The control then calls back three times per
 * row: contentsDidAddControlsForItemType adds an icon view and an optional display-property label,
 * contentsHeightForItemType measures the row from title text, that label and the icon size, and
 * contentsWillRenderItemType fills in the icon, display-property text, colors and per-item style
 * overrides. All three callbacks read the icon style, sizes, display property and colors that
 * setup stores in fields.
 */
package com.altero.pugpig.ui.tableofcontents.standard;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.TableOfContentsDelegate;
import com.altero.pugpig.ui.TableOfContentsItemType;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class PPTableOfContentsDelegate implements TableOfContentsDelegate {
    // Integer constants used as a view tag and a view id: the render callback finds the
    // display-property label by one, and the icon view carries another as its id.
    public static class KGTableOfContentsTagsAdditions {
        public static final int KGTableOfContentsSelectedLine = 6;
        public static final int PPTableOfContentsDisplayProperty = 9666;
        public static final int PPPTableOfContentsIconTag = 9863;
    }

    // None turns icons off, and Left and Right reserve inset space on that side. Unspecified still
    // counts as icons on because it is not None, but its icon view gets no alignment rule, which
    // is why StandardTableOfContents.styleToc maps it to None before setup.
    public enum IconStyle {None, Left, Right, Unspecified}

    // Placement of the display-property label, defaulting to Left and Inline; the setters take
    // one-letter codes read from the style string.
    public static final class DisplayPropertyPosition {
        public DisplayPropertyX X = DisplayPropertyX.Left;
        public DisplayPropertyY Y = DisplayPropertyY.Inline;

        public enum DisplayPropertyX { Left, Right, Center
        }
        public enum DisplayPropertyY { Inline, Top, Bottom }

        /**
         * Only the whole lower-cased string is matched, so "l", "r" or "c" select a side. Null or
         * empty input leaves X unchanged, and any other non-empty text resets X to Left; for
         * example "Right" lower-cases to "right", matches no case and yields Left.
         */
        public void setX(String positionX) {
            if (positionX != null && !positionX.isEmpty()) {
                DisplayPropertyX optionX = DisplayPropertyX.Left;
                switch (positionX.toLowerCase()) {
                    case "l":
                        optionX = DisplayPropertyX.Left;
                        break;
                    case "r":
                        optionX = DisplayPropertyX.Right;
                        break;
                    case "c":
                        optionX = DisplayPropertyX.Center;
                        break;
                }
                X = optionX;
            }
        }
        /**
         * Same scheme for the vertical position with "i", "t" and "b": null or empty keeps Y, and
         * other text such as "top" resets Y to Inline, because only the single letter matches.
         */
        public void setY(String positionY) {
            if (positionY != null && !positionY.isEmpty()) {
                DisplayPropertyY optionY = DisplayPropertyY.Inline;
                switch (positionY.toLowerCase()) {
                    case "i":
                        optionY = DisplayPropertyY.Inline;
                        break;
                    case "t":
                        optionY = DisplayPropertyY.Top;
                        break;
                    case "b":
                        optionY = DisplayPropertyY.Bottom;
                        break;
                }
                Y = optionY;
            }
        }
    }

    // Icon placement chosen at setup; None suppresses icon views, the icon height floor and icon
    // loading.
    private IconStyle currentIconStyle = IconStyle.None;
    // One loader shared by every row; icons are read from its memory cache.
    private final PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();
    // Square icon size passed to the loader. It and the two floats below are display-scaled pixel
    // values that are filled in only by setupTableOfContents.
    private Size sizeIconSize;
    private float iconMargin;
    private float iconSize;
    // Passed to the bitmap loader; StandardTableOfContents assigns it directly from the same
    // package.
    Document document;
    // Name of the page property shown with article titles; while null, no display-property label
    // is added, measured or rendered.
    private String displayProperty = null;
    // Label that never joins a row; it is built on first use and kept only to measure
    // display-property text with the themed font.
    private Label displayPropertyLabelHeightReference;
    // Display-property color for unselected rows; the row of the selected page uses
    // selectionTextColor instead.
    private int displayPropertyTextColor;
    private int selectionTextColor;
    private DisplayPropertyPosition displayPropertyPosition;

    // Measures the text inside a box as wide as the control minus the left and right insets, with
    // unbounded height. Before layout the control width is 0 or less, so Float.MAX_VALUE is used
    // and the wrap width becomes effectively unlimited. Example: width 400 with insets 20 and 70
    // gives a box 310 wide.
    private Size calculateLabelSize(TableOfContentsControl tableOfContentsControl, Label label, EdgeInsets edgeInsets, String text) {
        float width = tableOfContentsControl.getWidth();
        if(width <= 0) {
            width = Float.MAX_VALUE;
        }
        Size size = new Size((width - (edgeInsets.left + edgeInsets.right)), Float.MAX_VALUE);
        return StringUtils.stringSizeWithLabel(text, label, size);
    }

    // "author" and "summary" use dedicated data-source lookups whose results are returned as is.
    // Any other name returns the first value of that page property, or an empty string when the
    // list is null or empty.
    private String getStringForDisplayProperty(TableOfContentsControl tableOfContentsControl, int pageNumber, String displayProperty) {
        if("author".equals(displayProperty))
            return tableOfContentsControl.dataSource().authorForPageNumber(pageNumber);

        if("summary".equals(displayProperty))
            return tableOfContentsControl.dataSource().summaryForPageNumber(pageNumber);

        ArrayList<String> properties = tableOfContentsControl.dataSource().propertiesForPageNumber(pageNumber, displayProperty);
        if(properties==null || properties.size()<=0)
            return "";

        return properties.get(0);
    }

    // Builds a new themed label each call, one per article row plus the height reference.
    // Unlimited lines let long values wrap. The id lets the Top layout rule point at it, and the
    // integer tag is how the render callback finds it.
    private Label labelForDisplayProperty() {
        PPTheme ppTheme = PPTheme.currentTheme();
        Label displayPropertyLabel = ppTheme.labelWithName(
                "TableOfContents.Article.DisplayProperty", 16.0f,
                ppTheme.colorForKey("TableOfContents.Article.BackgroundColor"));
        displayPropertyLabel.setMaxLines(Integer.MAX_VALUE);
        displayPropertyLabel.setId(R.id.standardTableOfContentsDisplayProperty);
        displayPropertyLabel.setTag(KGTableOfContentsTagsAdditions.PPTableOfContentsDisplayProperty);
        return displayPropertyLabel;
    }

    // Runs when the control builds a row's content view, which is cast to RelativeLayout. The icon
    // view and display-property label added here are what the render callback later looks up by id
    // and by tag.
    @Override
    public void contentsDidAddControlsForItemType(TableOfContentsControl tableOfContentsControl, TableOfContentsItemType itemType, View contentView) {
        // Icons go only into article and section rows. Each is iconSize square with iconMargin on
        // both sides and vertically centred, and sits on the side whose inset setup widened.
        if(currentIconStyle != IconStyle.None && (itemType==TableOfContentsItemType.Article || itemType==TableOfContentsItemType.Section)) {
            ImageView iconView = new ImageView(contentView.getContext());
            iconView.setScaleType(ImageView.ScaleType.FIT_START);
            iconView.setId(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) iconSize, (int) iconSize);
            layoutParams.setMargins((int) iconMargin,0, (int) iconMargin,0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (currentIconStyle == IconStyle.Left) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (currentIconStyle == IconStyle.Right) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            ((RelativeLayout) contentView).addView(iconView, layoutParams);
        }

        // Only article rows get the label, full width and as tall as its text; render sets its
        // position and padding.
        if(itemType==TableOfContentsItemType.Article && displayProperty != null ) {
            ((RelativeLayout) contentView).addView(labelForDisplayProperty(), new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    // Article height is the title wrapped to the article insets plus, when the page's
    // display-property value is non-empty, that value's height and the top and bottom insets
    // again. Sections use the title alone, both kinds are raised to iconSize when icons are on,
    // and other types give 0. Example: title 40, value 20, insets 10 and 10 gives 40 + 20 + 20 =
    // 80; with a 90 icon it returns 90.
    @Override
    public float contentsHeightForItemType(TableOfContentsControl tableOfContentsControl, TableOfContentsItemType itemType, int pageNumber, float width) {
        Size size;
        if(itemType == TableOfContentsItemType.Article) {
            size = calculateLabelSize(tableOfContentsControl, tableOfContentsControl.articleTitleLabel(),
                    tableOfContentsControl.articleEdgeInsets(), tableOfContentsControl.dataSource().titleForPageNumber(pageNumber));
            if(null != displayProperty) {
                String displayPropertyValue = getStringForDisplayProperty(tableOfContentsControl, pageNumber, displayProperty);
                // Built once and reused, so height queries don't create a new label for each row.
                if(null==displayPropertyLabelHeightReference) {
                    displayPropertyLabelHeightReference = labelForDisplayProperty();
                }
                if(null != displayPropertyValue && !displayPropertyValue.isEmpty()) {
                    Size dpSize = calculateLabelSize(tableOfContentsControl, displayPropertyLabelHeightReference,
                            tableOfContentsControl.articleEdgeInsets(), displayPropertyValue);
                    size.height += dpSize.height + tableOfContentsControl.articleEdgeInsets().top + tableOfContentsControl.articleEdgeInsets().bottom;
                }
            }
            if(currentIconStyle != IconStyle.None && size.height < iconSize) {
                size.height = iconSize;
            }
        } else  if(itemType == TableOfContentsItemType.Section) {
            size = calculateLabelSize(tableOfContentsControl, tableOfContentsControl.sectionTitleLabel(),
                    tableOfContentsControl.sectionEdgeInsets(), tableOfContentsControl.dataSource().sectionForPageNumber(pageNumber));
            if(currentIconStyle != IconStyle.None && size.height < iconSize) {
                size.height = iconSize;
            }
        } else
            size = new Size(0.0f, 0.0f);
        return size.height;
    }

    // Called each time a row is bound to a page, so every value set here must be reset, not only
    // added. All work is limited to article and section rows.
    @Override
    public void contentsWillRenderItemType(TableOfContentsControl tableOfContentsControl, TableOfContentsItemType itemType, int pageNumber, View contentView) {
        if(itemType==TableOfContentsItemType.Article || itemType==TableOfContentsItemType.Section) {
            int originalBackgroundColor;
            // The title label is found by tag 5 and assumed present in every article and section
            // row. A plain color background is replaced by the ripple drawable tinted with the
            // same color; later renders no longer see a ColorDrawable, so this swap happens once
            // per label.
            Label titleLabel = (Label)contentView.findViewWithTag(5);
            if(titleLabel.getBackground() instanceof ColorDrawable) {
                originalBackgroundColor = ((ColorDrawable)titleLabel.getBackground()).getColor();
                titleLabel.setBackgroundResource(R.drawable.ripple);
                PPTheme.setMaterialBackgroundColor(titleLabel, originalBackgroundColor);
            }

            if(currentIconStyle != IconStyle.None) {
                // Section icons are only loaded when the contents show sections alone
                boolean shouldRender = (tableOfContentsControl.showsSectionItems() && !tableOfContentsControl.showsArticleItems())
                        || itemType != TableOfContentsItemType.Section;
                // The old bitmap is cleared first so a row bound to a new page doesn't keep the
                // previous page's icon when the new page has none.
                ImageView iconView = (ImageView) contentView.findViewById(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
                if (null != iconView) {
                    iconView.setImageBitmap(null);
                    // Icon URLs exist only with a filtered data source, taken from the page
                    // entry's icon link href; a page without one keeps the empty image.
                    if (shouldRender && tableOfContentsControl.dataSource() instanceof KGFilteredDataSource) {
                        URL iconURL = ((KGFilteredDataSource) tableOfContentsControl.dataSource()).entryForPageNumber(pageNumber)
                                .urlFromQuery("atom:link[@rel='icon']/@href");
                        if (iconURL != null) {
                            bitmapLoader.loadImageViewFromMemoryCache(document, iconView, iconURL, sizeIconSize);
                        }
                    }
                }
            }
            // Text and color are set on every render because the same row can be bound to
            // different pages.
            if(itemType == TableOfContentsItemType.Article && displayProperty != null) {
                Label displayPropertyLabel = (Label)contentView.findViewWithTag(KGTableOfContentsTagsAdditions.PPTableOfContentsDisplayProperty);
                displayPropertyLabel.setWidth(contentView.getWidth());
                displayPropertyLabel.setText(getStringForDisplayProperty(tableOfContentsControl, pageNumber, displayProperty));
                displayPropertyLabel.setTextColor(pageNumber == tableOfContentsControl.selectedPageNumber()?selectionTextColor:displayPropertyTextColor);
                EdgeInsets insets = tableOfContentsControl.articleEdgeInsets();
                // Inline places the label just below the measured title, Top puts the title below
                // the label and shortens it by the label height, and Bottom pins the label to the
                // row bottom; padding in each case avoids doubling the inset shared with the
                // title.
                switch (displayPropertyPosition.Y) {
                    case Inline:
                        // Example: a title 40 high with top and bottom insets of 10 puts the label
                        // at y = 60.
                        Size labelSize = calculateLabelSize(tableOfContentsControl, tableOfContentsControl.articleTitleLabel(),
                                insets, tableOfContentsControl.dataSource().titleForPageNumber(pageNumber));
                        displayPropertyLabel.setY(labelSize.height + insets.top + insets.bottom);
                        displayPropertyLabel.setPadding(insets.left, 0, insets.right, insets.bottom);
                        break;
                    case Top:
                        ((RelativeLayout.LayoutParams)titleLabel.getLayoutParams()).addRule(RelativeLayout.BELOW, displayPropertyLabel.getId());
                        titleLabel.setHeight(titleLabel.getHeight() - displayPropertyLabel.getHeight());
                        displayPropertyLabel.setPadding(insets.left, insets.top, insets.right, 0);
                        break;
                    case Bottom:
                        ((RelativeLayout.LayoutParams)displayPropertyLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        displayPropertyLabel.setPadding(insets.left, 0, insets.right, insets.bottom);
                        break;
                }

                switch (displayPropertyPosition.X) {
                    case Left:
                        displayPropertyLabel.setGravity(Gravity.START);
                        break;
                    case Right:
                        displayPropertyLabel.setGravity(Gravity.END);
                        break;
                    case Center:
                        displayPropertyLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                }
            }
            // Per-item style overrides apply to unselected rows and always to section rows, so a
            // selected article keeps the control's selection colors.
            boolean isSelected = tableOfContentsControl.selectedPageNumber() == pageNumber;
            boolean needHighlightSection = itemType == TableOfContentsItemType.Section;

            if(!isSelected || needHighlightSection) {
                // Only the first value of the page's toc_style property is used, parsed into a
                // key-to-value dictionary.
                ArrayList<String> itemStyles = tableOfContentsControl.dataSource().propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
                if(itemStyles!=null && itemStyles.size()>0) {
                    Dictionary tocPropertyDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(itemStyles.get(0));
                    String highlightTextColor = null;
                    String highlightBackgroundColor = null;
                    // Section rows prefer sectioncolor and sectionbackgroundcolor and fall back to
                    // color and backgroundcolor; article rows use only the latter pair.
                    if(needHighlightSection) {
                        highlightTextColor = (String)tocPropertyDictionary.objectForKey("sectioncolor");
                        highlightBackgroundColor = (String)tocPropertyDictionary.objectForKey("sectionbackgroundcolor");
                    }
                    if(highlightTextColor == null) {
                        highlightTextColor = (String)tocPropertyDictionary.objectForKey("color");
                    }
                    if(highlightBackgroundColor == null) {
                        highlightBackgroundColor = (String)tocPropertyDictionary.objectForKey("backgroundcolor");
                    }
                    // 65793 marks "not set": a missing key maps to it, and a parsed color equal to
                    // it is skipped as well, so neither case changes the row.
                    int newTextColor = highlightTextColor==null?65793:
                            PPColorUtils.colorFromString(highlightTextColor);
                    int newBackgroundColor = highlightBackgroundColor==null?65793:
                            PPColorUtils.colorFromString(highlightBackgroundColor);
                    if(newTextColor != 65793) {
                        titleLabel.setTextColor(newTextColor);
                    }
                    if(newBackgroundColor != 65793) {
                        // Applied to both the row and its title label so the whole row shows the
                        // item's background.
                        PPTheme.setMaterialBackgroundColor(contentView, newBackgroundColor);
                        PPTheme.setMaterialBackgroundColor(titleLabel, newBackgroundColor);
                    }
                }
            }
        }
    }

    // Null disables the display-property label in all three callbacks.
    protected void setDisplayProperty(String value) {
        displayProperty = value;
    }

    // Call before the control lays out rows, since the callbacks read the fields set here. The
    // delegate is registered only at the end, once all state is in place.
    public void setupTableOfContents(TableOfContentsControl tableOfContentsControl, IconStyle iconPlacement, DisplayPropertyPosition displayPropertyPosition) {
        currentIconStyle = iconPlacement;
        PPTheme currentTheme = PPTheme.currentTheme();

        // Icon size comes from the theme, default 30 before scaling to the display; the icon
        // margin is a fixed 20, scaled the same way.
        iconSize = currentTheme.scaleToDisplaySize(currentTheme.floatForKey("TableOfContents.IconSize", 30.0f));
        sizeIconSize = new Size(iconSize, iconSize);
        iconMargin = currentTheme.scaleToDisplaySize(20.0f);

        // Each side gets iconMargin, and the icon side also gets room for the icon and its margin.
        // Example: iconSize 60 and iconMargin 40 with Left icons give left 140 and right 40.
        float spaceForIcon = iconMargin + iconSize;
        float leftMargin = iconMargin + ((currentIconStyle == IconStyle.Left)?spaceForIcon:0);
        float rightMargin = iconMargin + ((currentIconStyle == IconStyle.Right)?spaceForIcon:0);

        // Sections and articles share the icon-aware left and right margins and differ only in the
        // density-scaled constants passed in the other two positions.
        tableOfContentsControl.setSectionEdgeInsets(new EdgeInsets(
                (int)currentTheme.scaleToDisplayDensity(15.0f), (int)leftMargin,
                (int)currentTheme.scaleToDisplayDensity(5.0f), (int)rightMargin));
        tableOfContentsControl.setArticleEdgeInsets(new EdgeInsets(
                (int)currentTheme.scaleToDisplayDensity(10.0f), (int)leftMargin,
                (int)currentTheme.scaleToDisplayDensity(10.0f), (int)rightMargin));

        tableOfContentsControl.setHidesFirstArticleBorderInSection(true);
        tableOfContentsControl.setHidesLastArticleBorderInSection(true);
        tableOfContentsControl.setHidesUnsectionedItems(false);

        int articleBackgroundColor = currentTheme.colorForKey("TableOfContents.Article.BackgroundColor");
        int articleTextColor = currentTheme.colorForKey("TableOfContents.Article.TextColor");
        // When the theme returns 65793, the text color is derived from the article background
        // instead.
        if(articleTextColor == 65793) {
            articleTextColor = PPColorUtils.textColorForBackgroundColor(articleBackgroundColor);
        }

        Label articleTitleLabel = tableOfContentsControl.articleTitleLabel();
        articleTitleLabel.setFont(currentTheme.fontForKey("TableOfContents.Article.Font"));
        articleTitleLabel.setTextColor(articleTextColor);
        articleTitleLabel.setBackgroundColor(articleBackgroundColor);
        articleTitleLabel.setMaxLines(Integer.MAX_VALUE);
        articleTitleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tableOfContentsControl.setArticleBorderColor(PPColorUtils.highlightColorForColor(articleBackgroundColor));
        tableOfContentsControl.setArticleBorderDimensions(new EdgeInsets(0, 0, 0, 0));

        int sectionBackgroundColor = currentTheme.colorForKey("TableOfContents.Section.BackgroundColor");
        int sectionTextColor = currentTheme.colorForKey("TableOfContents.Section.TextColor");
        // Same fallback for section text, derived from the section background.
        if(sectionTextColor == 65793) {
            sectionTextColor = PPColorUtils.textColorForBackgroundColor(sectionBackgroundColor);
        }

        Label sectionTitleLabel = tableOfContentsControl.sectionTitleLabel();
        sectionTitleLabel.setFont(currentTheme.fontForKey("TableOfContents.Section.Font"));
        sectionTitleLabel.setTextColor(sectionTextColor);
        sectionTitleLabel.setBackgroundColor(sectionBackgroundColor);
        sectionTitleLabel.setMaxLines(Integer.MAX_VALUE);
        sectionTitleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        int selectionColor = currentTheme.colorForKey("TableOfContents.SelectionBackgroundColor");
        selectionTextColor = currentTheme.colorForKey("TableOfContents.SelectionTextColor");
        // Selection text falls back to a color derived from the selection background.
        if(selectionTextColor == 65793) {
            selectionTextColor = PPColorUtils.textColorForBackgroundColor(selectionColor);
        }

        // The property name comes from the theme, so the display-property label exists only when
        // the theme names one; its color falls back to the article text color.
        setDisplayProperty(currentTheme.stringForKey("TableOfContents.Article.DisplayProperty", null));
        displayPropertyTextColor = PPTheme.currentTheme().colorForKey("TableOfContents.Article.DisplayProperty.TextColor");
        if(displayPropertyTextColor == 65793) {
            displayPropertyTextColor = articleTextColor;
        }
        this.displayPropertyPosition = displayPropertyPosition;

        tableOfContentsControl.setSelectedBackgroundColor(selectionColor);
        tableOfContentsControl.setSelectedTextColor(selectionTextColor);
        tableOfContentsControl.setBackgroundColor(articleBackgroundColor);

        tableOfContentsControl.setDelegate(this);
    }
}
