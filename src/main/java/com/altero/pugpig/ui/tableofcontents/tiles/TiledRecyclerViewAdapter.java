/*
 * Feeds a RecyclerView one row per section, and binds each row with the article list stored under
 * that section's title. Callers fill the section list and the title-to-articles map; the adapter
 * itself only reorders sections. The selected token, the edit mode and a use-key counter go into
 * every bind so each holder can redraw its tiles. Creating and binding both run inside the
 * provider's theme namespace, which is pushed first and popped afterwards, so theme lookups made
 * meanwhile resolve within it.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.SimpleArrayMap;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;
import java.util.Collections;

public class TiledRecyclerViewAdapter extends RecyclerView.Adapter<TiledRecyclerViewHolder> {

    protected final ArrayList<Section> _sections = new ArrayList<>();
    /**
     * A section whose title has no entry here is bound with a null article list.
     */
    protected final SimpleArrayMap<String, ArrayList<Article>> _articles = new SimpleArrayMap<>();
    protected PPUniquePageToken selectedArticleToken;
    protected final RecyclerViewDelegate _recyclerViewDelegate;
    private boolean _editMode = false;
    private TiledTableOfContents tocProvider;
    /**
     * invalidateArticles raises this counter without notifying the view, so holders only see the
     * new value when they are next bound.
     */
    private int viewHolderUseKey;

    public ArrayList<Section> sections() {
        return _sections;
    }
    public SimpleArrayMap<String, ArrayList<Article>> articles() {
        return _articles;
    }

    @Override
    public int getItemCount() {
        return sections().size();
    }

    /**
     * The provider acts both as the delegate that loads images and as the source of the theme
     * namespace.
     */
    public TiledRecyclerViewAdapter(TiledTableOfContents tocProvider) {
        this._recyclerViewDelegate = tocProvider;
         this.tocProvider = tocProvider;
    }

    public void setSelectedArticle(PPUniquePageToken article) {
        this.selectedArticleToken = article;
        notifyDataSetChanged();
    }

    public void invalidateArticles()
    {
        viewHolderUseKey ++;
    }

    public void setEditMode(boolean editMode) {
        _editMode = editMode;
        this.notifyDataSetChanged();
    }

    /**
     * Does nothing outside edit mode. Adjacent swaps move a single section: a move from 3 to 1
     * turns [A,B,C,D] into [A,D,B,C]. The articles map is keyed by title, so it needs no change.
     */
    public void moveSection(int fromPosition, int toPosition) {
        if (!_editMode) return;

        if (fromPosition > toPosition) {
            while (fromPosition > toPosition) {
                Collections.swap(sections(), fromPosition, fromPosition - 1);
                --fromPosition;
            }
        } else  {
            while (fromPosition < toPosition) {
                Collections.swap(sections(), fromPosition, fromPosition + 1);
                ++fromPosition;
            }
        }

        this.notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(TiledRecyclerViewHolder sectionViewHolder, int i) {

        // The push must be matched by a pop of the same namespace after binding.
        PPTheme.currentTheme().pushThemeNamespace(tocProvider.themeNamespace());

        final Section section = sections().get(i);
        sectionViewHolder.bindData(viewHolderUseKey, section, articles().get(section.title()), _editMode, selectedArticleToken);

        PPTheme.currentTheme().popThemeNamespace(tocProvider.themeNamespace());
    }

    @Override
    public TiledRecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        PPTheme.currentTheme().pushThemeNamespace(tocProvider.themeNamespace());

        // With a null parent, layout params from the root of the layout file are not applied.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tableofcontents_tiled_section_item, null);
        TiledRecyclerViewHolder viewHolder = new TiledRecyclerViewHolder(itemView, _recyclerViewDelegate);
        PPTheme.currentTheme().popThemeNamespace(tocProvider.themeNamespace());

        return viewHolder;
    }
}
