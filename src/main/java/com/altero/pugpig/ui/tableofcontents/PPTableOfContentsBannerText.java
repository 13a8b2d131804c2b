/*
 * Text banner that shows the edition name, a document category or a default resource string,
 * styled from the feed configuration and the theme. configureWithDocument must run before
 * contentView, which builds the label once and returns the same instance afterwards.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;

public class PPTableOfContentsBannerText extends PPTableOfContentsBanner {
    private int backgroundColor;
    private String bannerText;
    private int gravity;
    private int horizontalPadding;
    private Label label;
    private int verticalPadding;

    @Override
    void configureWithDocument(Document document) {
        String content = stringForConfigurationKey("Content", null);

        if (content != null && !content.isEmpty()) {
            // "edition_name" selects the document name; any other value is used as a category
            // scheme, and an empty result falls back to the resource string.
            bannerText = "edition_name".equals(content) ? document.name() : document.categoryWithScheme(content);
        }

        if (bannerText == null || bannerText.isEmpty()) {
            bannerText = PPStringUtils.get(R.string.pugpig_tableofcontents_banner_text);
        }

        backgroundColor = colorForConfigurationKey("BackgroundColor", Color.WHITE);
        verticalPadding = integerForConfigurationKey("VerticalPadding", 30);
        // The horizontal default is scaled to the display size, while the vertical default 30 is
        // used as it is.
        horizontalPadding = integerForConfigurationKey(
            "HorizontalPadding",
            (int)PPTheme.currentTheme().scaleToDisplaySize(20)
        );

        // "c" and "r" pick centre and end, in any case; "l" or any unknown value gives start.
        switch (stringForConfigurationKey("Gravity", "l").toLowerCase()) {
            case "c": gravity = Gravity.CENTER; break;
            case "r": gravity = Gravity.END; break;
            case "l": default: gravity = Gravity.START;
        }
    }

    @Override
    public View contentView() {
        // bannerText is null until configureWithDocument has run, so no view is returned before
        // that.
        if (bannerText != null && !bannerText.isEmpty()) {
            // Colours, padding, gravity and text are applied only when the label is first created.
            if (label == null) {
                label = PPTheme.currentTheme().labelWithName(
                    "TableOfContents.Banner.Text",
                    20,
                    backgroundColor
                );

                label.setBackgroundColor(backgroundColor);
                label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                label.setGravity(gravity);
                label.setMaxLines(Integer.MAX_VALUE);
                label.setText(bannerText);
            }

            return label;
        }

        return null;
    }

    @Override
    public ViewGroup.LayoutParams layoutParams() {
        return new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    protected String themeNamespace() { return "TableOfContents.Banner.Text."; }
}
