/*
 * Shared state and helpers for table-of-contents providers: it holds the content view, data
 * source, document, root view and theme namespace, computes a confined contents width, finds and
 * loads each page's icon image, and colours contents items from per-page toc_style properties or
 * from the theme.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class TableOfContentsHelper {

    /**
     * -1 and 9999 both return -1 (used as full width elsewhere); any other request is capped at
     * the smaller screen dimension minus the ui_increment size. Example: screen 1080x1920 with an
     * increment of 56 caps at 1024, so 600 stays 600 and 1200 becomes 1024.
     */
    public static float getTableOfContentsWidth(float confinedTocWidth) {
        if(confinedTocWidth !=-1 &&  confinedTocWidth != 9999) {
            float tmpMaxTocWidth = confinedTocWidth;
            float smallestDim = Math.min(Application.context().getResources().getDisplayMetrics().widthPixels, Application.context().getResources().getDisplayMetrics().heightPixels);
            int incr = Application.context().getResources().getDimensionPixelSize(R.dimen.ui_increment);
            smallestDim -= incr;
            tmpMaxTocWidth = Math.min(smallestDim, tmpMaxTocWidth);
            return tmpMaxTocWidth;
        } else {
            return -1;
        }
    }

    private PPContentViewTableOfContentsInterface contentView;
    private DocumentExtendedDataSource dataSource;
    private Document document;
    private final PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();
    private View rootView;
    private String themeNamespace;

    public PPContentViewTableOfContentsInterface contentView() {
        return contentView;
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public Document document() {
        return document;
    }

    /**
     * The data source must be a KGFilteredDataSource or the cast fails; an index outside 0 to
     * numberOfPages-1 or a missing entry yields null. The icon comes from the entry's rel='icon'
     * link, and non-file URLs are mapped to the document cache's URL while file URLs are kept as
     * they are.
     */
    public URL itemImageUrl(int index) {
        URL url = null;
        KGFilteredDataSource dataSource = (KGFilteredDataSource) dataSource();
        if(dataSource != null && index > -1 && index < dataSource.numberOfPages()) {
            AtomEntry article = dataSource.entryForPageNumber(index);
            if(article != null) {
                url = article.urlFromQuery("atom:link[@rel='icon']/@href");
                if(url != null && !URLUtils.isFileURL(url)) {
                    url = document().cache().cacheURLForURL(url);
                }
            }
        }
        return url;
    }

    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size imageSize) {
        // The URL may be null when the page has no icon or the index is out of range.
        bitmapLoader.loadImageViewFromMemoryCache(document, imageView, itemImageUrl(pageNumber), imageSize);
    }
    public View rootView() {
        return rootView;
    }

    /**
     * The content view must be an AppCompatActivity; the fragment replaces whatever is in the
     * tableOfContentsContainer slot, and the transaction is committed, not run immediately.
     */
    public void setContentView(PPContentViewTableOfContentsInterface contView, Fragment fragment){
        contentView = contView;
        AppCompatActivity act = (AppCompatActivity) contentView;
        act.getSupportFragmentManager().beginTransaction().replace(R.id.tableOfContentsContainer, fragment).commit();
    }

    public void setDataSource(DocumentExtendedDataSource _dataSource) {
        dataSource = _dataSource;
    }

    public void setDocument(Document _document) {
        document = _document;
    }

    public void setRootView(View v) { rootView = v; }

    public void setThemeNamespace(String namespace) { themeNamespace = namespace; }

    /**
     * Uses only the first toc_style property of the item's page. Sections prefer sectioncolor and
     * sectionbackgroundcolor and fall back to color and backgroundcolor; a colour still missing
     * becomes the fixed value 65793. For example, an article page with only "color" gets that text
     * colour and 65793 as its background. Pages without properties use the theme keys
     * TableOfContents.Section.* or TableOfContents.Article.*.
     */
    public void styleContentsItemFromFeed(ContentsItem item) {
        int colorBack;
        int colorText;
        ArrayList tempStyles = dataSource().propertiesForPageNumber(item.pageNumber(), "http://schema.pugpig.com/toc_style");

        if (tempStyles != null && tempStyles.size() > 0) {
            Dictionary styles = PPStringUtils.dictionaryFromPugpigPropertyString((String) tempStyles.get(0));

            String styleText = null;
            String styleBack = null;
            if (item instanceof Section) {
                styleText = (String) styles.objectForKey("sectioncolor");
                styleBack = (String) styles.objectForKey("sectionbackgroundcolor");
            }
            if (styleText == null) {
                styleText = (String) styles.objectForKey("color");
            }
            if (styleBack == null) {
                styleBack = (String) styles.objectForKey("backgroundcolor");
            }
            colorText = (styleText != null) ? PPColorUtils.colorFromString(styleText) : 65793;
            colorBack = (styleBack != null) ? PPColorUtils.colorFromString(styleBack) : 65793;
        } else {
            String prefix = (item instanceof Section) ? "Section" : "Article";
            colorText = PPTheme.currentTheme().colorForKey("TableOfContents." + prefix + ".TextColor");
            colorBack = PPTheme.currentTheme().colorForKey("TableOfContents." + prefix + ".BackgroundColor");
        }
        item.setColor(colorText);
        item.setBackgroundColor(colorBack);
    }

    public String themeNamespace() { return themeNamespace; }
}
