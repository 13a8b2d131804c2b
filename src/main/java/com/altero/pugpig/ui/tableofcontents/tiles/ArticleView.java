/*
 * Builds one fixed-size card tile for an article in a tiled table of contents and recolours it to
 * show whether it is selected. The four-argument constructor reads colours, font and tile size
 * from the current theme, lets the article's own colours override the theme's, inflates the card
 * layout and asks the delegate to load a thumbnail for the article's page. It stores the article's
 * token as the view tag. updateCard later compares that tag with the selected token to choose
 * either the selection colours or the normal colours, then applies the article font again.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;

public class ArticleView extends LinearLayout {

    private CardView _cardView;
    private TextView _title;
    private Font _articleFont;
    private int _articleTextColor;
    private int _articleBackgroundColor;
    private int _selectionBackgroundColor;
    private int _selectionTextColor;

    public ArticleView(Context context) {
        super(context);
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor sets the card, title, colours and font that updateCard reads; the
     * other three constructors leave those fields null or zero.
     */
    public ArticleView(Context context, Article article, RecyclerViewDelegate delegate) {
        super(context);

        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        PPTheme theme = PPTheme.currentTheme();

        _articleBackgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        _selectionBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
        _selectionTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.SelectionTextColor"), _selectionBackgroundColor);
        // Each text colour is resolved against the theme background, before any background colour
        // from the article replaces it below.
        _articleTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Article.TextColor"), _articleBackgroundColor);
        // The default size of 14 is divided by the display scale, so at a scale of 2 it becomes 7.
        _articleFont = theme.fontForKey("TableOfContents.Article.Font", 14f / theme.displayScale());

        PPUniquePageToken token = article.token();

        // updateCard reads this tag to decide whether this tile is the selected one.
        this.setTag(token);

        // 65793 marks an article that has no colour of its own
        if (article.color() != 65793) {
            // An article's own text colour replaces the resolved theme colour as it is, without
            // going through colorForBackgroundColor.
            _articleTextColor = article.color();
        }
        if (article.backgroundColor() != 65793) {
            _articleBackgroundColor = article.backgroundColor();
        }

        // Both values end up in pixels: the theme's dp sizes, which default to 140 high by 120
        // wide, are converted and then truncated to int.
        int heightInDp = (int) PPTheme.dpToPixels(theme.floatForKey("TableOfContents.Tile.Height", 140));
        int widthInDp = (int) PPTheme.dpToPixels(theme.floatForKey("TableOfContents.Tile.Width", 120));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthInDp, heightInDp);
        int sideMargin = (int) PPTheme.dpToPixels(4f);
        params.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);

        this.setLayoutParams(params);

        LayoutInflater linf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated card becomes a child of this view and findViewById
        // can reach it.
        linf.inflate(R.layout.tableofcontents_tiled_article_item, this, true);

        _cardView = this.findViewById(R.id.card_view);
        // The code expects the card's first child to be a group with the thumbnail at index 0 and
        // the title somewhere after it.
        ViewGroup vg = (ViewGroup)_cardView.getChildAt(0);

        _title = getTitleTextView(vg);
        _title.setText(article.title());

        // With no delegate the thumbnail stays as inflated; otherwise a 100 by 50 image, scaled to
        // display density, is requested for the article's page.
        if (delegate != null) {
            ImageView thumb = (ImageView) vg.getChildAt(0);
            int pageNumber = article.pageNumber();
            delegate.loadImageViewForPageNumber(thumb, pageNumber, new Size(PPTheme.currentTheme().scaleToDisplayDensity(100), PPTheme.currentTheme().scaleToDisplayDensity(50)));
        }
    }

    /**
     * The title is looked up by article_title, then by section_title, then by scanning children
     * from index 1 so the thumbnail slot is skipped. With one child or none, null is returned; if
     * the scan finds no TextView, the cast of the last child throws ClassCastException.
     */
    public static TextView getTitleTextView(ViewGroup vg) {
        View rv = vg.findViewById(R.id.article_title);

        if (rv == null) {
            rv = vg.findViewById(R.id.section_title);
        }
        if (rv == null) {
            for (int idx = 1; idx < vg.getChildCount(); ++idx) {
                rv = vg.getChildAt(idx);
                if (rv instanceof TextView) {
                    break;
                }
            }
        }
        return (TextView)rv;
    }

    public void updateCard(PPUniquePageToken selectedArticleToken) {
        PPUniquePageToken thisToken = (PPUniquePageToken) this.getTag();

        if (thisToken != null && thisToken.equals(selectedArticleToken)) {
            _cardView.setCardBackgroundColor(_selectionBackgroundColor);
            _title.setTextColor(_selectionTextColor);
        } else {
            _cardView.setCardBackgroundColor(_articleBackgroundColor);
            _title.setTextColor(_articleTextColor);
        }
        _title.setTypeface(_articleFont.typeface);
        // The size is applied in raw pixels, so the theme's font size is taken as a pixel value.
        _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, _articleFont.size);
    }
}
