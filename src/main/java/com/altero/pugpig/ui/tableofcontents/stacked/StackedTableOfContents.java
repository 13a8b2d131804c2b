/*
 * Builds a table of contents as one vertical RecyclerView of themed cards. setDataSource rebuilds
 * the flat items list from the data source's pages: a Section header before each run of pages with
 * a new, non-empty section name, and an Article for every page. ItemAdapter turns that list into
 * cards. The helper holds the data source, document and theme namespace that each step reads, and
 * every themed lookup is wrapped in a push and pop of that namespace.
 * updateContentsSelectionForPageWithToken records the highlighted page, recolours the cards and
 * scrolls to it, and a tap on an article card hands its token back to the content view.
 */
package com.altero.pugpig.ui.tableofcontents.stacked;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.ContentsItem;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;

import java.util.ArrayList;

/**
 * The "stacked" table of contents: the edition's pages as cards stacked down one list under their section headers
 * (TableOfContents.ShowSectionHeaders), the first card of each section with its page's image (TableOfContents.ShowHero).
 */
public class StackedTableOfContents implements PPAbstractTableOfContentsProvider {

    /**
     * Compared with each item's backgroundColor in onBindViewHolder: an item whose colour equals
     * this value falls back to the theme's TableOfContents.BackgroundColor instead of its own.
     */
    private static final int UNSET_COLOR = Color.TRANSPARENT + 0x010101;

    private final TableOfContentsHelper helper = new TableOfContentsHelper();
    /**
     * Section headers and Article cards in display order. The adapter's positions index straight
     * into this list, so every change to it is followed by a notifyDataSetChanged.
     */
    private final ArrayList<ContentsItem> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private PPContentViewTableOfContentsInterface contentView;
    private RecyclerView list;
    /**
     * Page number of the highlighted article, or -1 for none. It is reset by setDataSource and
     * otherwise only changed by a token that resolves to a page.
     */
    private int selectedPageNumber = -1;

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface view) {
        contentView = view;
        return this;
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return contentView;
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return helper.dataSource();
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        helper.setDataSource(dataSource);
        // The old page number may mean a different page in the new data source, so the highlight
        // is cleared before the list is rebuilt.
        selectedPageNumber = -1;
        createContent();
    }

    @Override
    public Document document() {
        return helper.document();
    }

    @Override
    public void setDocument(Document document) {
        // Unlike setDataSource, this does not rebuild the items.
        helper.setDocument(document);
    }

    @Override
    public String themeNamespace() {
        return helper.themeNamespace();
    }

    @Override
    public void setThemeNamespace(String themeNamespace) {
        helper.setThemeNamespace(themeNamespace);
    }

    @Override
    public int drawerLayoutLockMode() {
        return 0;
    }

    @Override
    public boolean hasEditMode() {
        return false;
    }

    @Override
    public boolean editMode() {
        return false;
    }

    @Override
    public void setEditMode(boolean editMode) {
    }

    @Override
    public float tableOfContentsWidth() {
        // -1 marks the key as absent. An explicit width is in dp and converted to pixels;
        // otherwise phones pass -1 and larger devices pass the tableofcontents_max_width dimension
        // to the helper.
        float width = PPTheme.currentTheme().floatForKey("TableOfContents.Width", -1.0f);
        return TableOfContentsHelper.getTableOfContentsWidth(width != -1.0f ? PPTheme.dpToPixels(width)
                : PPTheme.isPhone() ? -1.0f : PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_max_width));
    }

    @Override
    public View tableOfContentsView() {
        // The list is made once and reused on later calls, and it is built on the application
        // context rather than an activity's.
        if (list == null) {
            list = new RecyclerView(Application.context());
            list.setLayoutManager(new LinearLayoutManager(Application.context()));
            list.setAdapter(adapter);
            list.setBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.BackgroundColor"));
        }
        return list;
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        // A null token, or one that doesn't resolve to a page, gives -1, which leaves the current
        // highlight and scroll position untouched.
        int pageNumber = token == null ? -1 : PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());

        if (pageNumber > -1) {
            selectedPageNumber = pageNumber;
            // Every card is rebound, so the old selection loses its colours and the new one gets
            // them.
            adapter.notifyDataSetChanged();
            // A section header carries the same page number as the article after it, so only
            // Article items are matched when looking for the row to scroll to. Nothing scrolls
            // until tableOfContentsView has created the list.
            for (int i = 0; list != null && i < items.size(); i++) {
                if (items.get(i) instanceof Article && items.get(i).pageNumber() == pageNumber)
                    list.scrollToPosition(i);
            }
        }
    }

    private void createContent() {
        DocumentExtendedDataSource dataSource = dataSource();
        PPTheme theme = PPTheme.currentTheme();
        String lastSection = null;

        items.clear();
        // The push makes the keys below resolve in this provider's theme namespace; the matching
        // pop comes after the loop.
        theme.pushThemeNamespace(themeNamespace());
        boolean showSections = theme.booleanForKey("TableOfContents.ShowSectionHeaders", true);

        // A null data source leaves items empty, so the list shows nothing.
        for (int i = 0; dataSource != null && i < dataSource.numberOfPages(); i++) {
            String section = dataSource.sectionForPageNumber(i);

            // A section with an empty name never gets a header. For pages with sections A, A, B
            // the items become header A, page 0, page 1, header B, page 2.
            if (showSections && !TextUtils.isEmpty(section) && !section.equals(lastSection)) {
                Section header = new Section(section, dataSource.urlForPageNumber(i), i, true);
                helper.styleContentsItemFromFeed(header);
                items.add(header);
            }
            // lastSection follows every page, including ones with an empty section. So sections A,
            // empty, A give header A, page 0, page 1, header A again, page 2.
            lastSection = section;

            Article article = new Article(dataSource.titleForPageNumber(i), dataSource.summaryForPageNumber(i), null, 0, section,
                    dataSource.urlForPageNumber(i), i, PPUniquePageToken.uniquePageTokenForPageNumber(i, dataSource));
            helper.styleContentsItemFromFeed(article);
            items.add(article);
        }

        theme.popThemeNamespace(themeNamespace());
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the card's child views; summary and image are null for section headers.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        final Label title;
        final Label summary;
        final ImageView image;

        ItemHolder(View view, Label title, Label summary, ImageView image) {
            super(view);
            this.title = title;
            this.summary = summary;
            this.image = image;
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a section header and 1 an article card. onCreateViewHolder builds a
            // differently shaped card for each, so a holder is only rebound to items of its own
            // kind.
            return items.get(position) instanceof Section ? 0 : 1;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PPTheme theme = PPTheme.currentTheme();
            theme.pushThemeNamespace(themeNamespace());

            // Spacing is in dp, 8 by default. With 8, the side margins are 8dp, a section header
            // sits 16dp below the card above it, and an article has 4dp above and below, so two
            // article cards end up 8dp apart.
            int spacing = (int) PPTheme.dpToPixels(theme.floatForKey("TableOfContents.Spacing", 8.0f));
            LinearLayout card = new LinearLayout(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(spacing, viewType == 0 ? 2 * spacing : spacing / 2, spacing, spacing / 2);
            card.setLayoutParams(params);
            card.setOrientation(LinearLayout.VERTICAL);

            // Section titles use the Section label style at size 18. Article titles use the
            // Article style at 16, with a size 14 summary label under them.
            Label title = theme.labelWithName(viewType == 0 ? "TableOfContents.Section" : "TableOfContents.Article", viewType == 0 ? 18 : 16, Color.WHITE);
            Label summary = viewType == 0 ? null : theme.labelWithName("TableOfContents.Article", 14, Color.WHITE);
            ImageView image = viewType == 0 ? null : new ImageView(parent.getContext());

            if (image != null) {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image is a fixed 180dp high, and onBindViewHolder asks the helper for an
                // image of the list's width by that same height.
                card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) PPTheme.dpToPixels(180)));
            }
            // The NumberOfLines key is applied to section titles too.
            title.setMaxLines(theme.intForKey("TableOfContents.Article.NumberOfLines", 3));
            // With no summary below it (a section header), the title gets bottom padding itself;
            // on an article card the bottom padding comes from the summary.
            title.setPadding(spacing, spacing, spacing, summary == null ? spacing : 0);
            card.addView(title);
            if (summary != null) {
                summary.setMaxLines(3);
                summary.setPadding(spacing, spacing / 2, spacing, spacing);
                card.addView(summary);
            }

            theme.popThemeNamespace(themeNamespace());
            ItemHolder holder = new ItemHolder(card, title, summary, image);
            card.setOnClickListener(view -> {
                // The position is read at tap time because the holder may have been rebound or
                // moved since it was created. NO_POSITION means the holder is not currently bound,
                // and that tap is ignored, as is any tap on a section header.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && items.get(position) instanceof Article && contentView != null)
                    contentView.selectPageWithToken(((Article) items.get(position)).token());
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            PPTheme theme = PPTheme.currentTheme();
            theme.pushThemeNamespace(themeNamespace());

            ContentsItem item = items.get(position);
            // Only an article can be selected; a section header with the same page number stays
            // unhighlighted.
            boolean selected = item instanceof Article && item.pageNumber() == selectedPageNumber;
            // Background precedence: the selection colour first, then the item's own colour unless
            // it equals UNSET_COLOR, then the theme's list background.
            int background = selected ? theme.colorForKey("TableOfContents.SelectionBackgroundColor")
                    : item.backgroundColor() != UNSET_COLOR ? item.backgroundColor() : theme.colorForKey("TableOfContents.BackgroundColor");
            // The chosen text colour is passed, together with the background, to
            // PPTheme.colorForBackgroundColor, and its result is what the labels use.
            int textColor = PPTheme.colorForBackgroundColor(selected ? theme.colorForKey("TableOfContents.SelectionTextColor") : item.color(), background);

            // A new drawable is made on each bind, so one card's colour and border never carry
            // over to another card through a recycled holder.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(background);
            // Only article cards get the themed border; its width is in dp and 0 by default.
            if (item instanceof Article)
                drawable.setStroke((int) PPTheme.dpToPixels(theme.floatForKey("TableOfContents.BorderWidth", 0)), theme.colorForKey("TableOfContents.BorderColor"));
            holder.itemView.setBackground(drawable);

            holder.title.setTextColor(textColor);
            if (item instanceof Section) {
                holder.title.setText(((Section) item).title());
            } else {
                Article article = (Article) item;
                // The hero card is the first article of each run: either the first item or an
                // article right after a section header. Without section headers, only page 0
                // qualifies.
                boolean hero = position == 0 || items.get(position - 1) instanceof Section;

                holder.title.setText(article.title());
                holder.summary.setTextColor(textColor);
                holder.summary.setText(article.summary());
                // An empty or null summary removes its label from the layout, so the title becomes
                // the last line of the card.
                holder.summary.setVisibility(TextUtils.isEmpty(article.summary()) ? View.GONE : View.VISIBLE);
                // A recycled view may still hold the picture of the page it showed before.
                // Clearing it first keeps that picture off this card while the new one loads, and
                // off cards that are not heroes.
                holder.image.setImageDrawable(null);
                holder.image.setVisibility(hero && theme.booleanForKey("TableOfContents.ShowHero", true) ? View.VISIBLE : View.GONE);
                if (holder.image.getVisibility() == View.VISIBLE)
                    helper.loadImageViewForPageNumber(holder.image, article.pageNumber(), new Size(list.getWidth(), PPTheme.dpToPixels(180)));
            }
            // Screen readers announce the card by its title.
            holder.itemView.setContentDescription(holder.title.getText());

            theme.popThemeNamespace(themeNamespace());
        }
    }
}
