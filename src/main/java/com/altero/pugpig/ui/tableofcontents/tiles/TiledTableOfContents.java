/*
 * Builds a tiled table of contents as a fragment: setting a data source groups its pages into
 * sections by section title and into per-section article lists, which TiledRecyclerViewAdapter
 * shows as rows. Section order and collapsed sections are kept in UserDefaults under keys that
 * include the document's unique name, so the document is expected to be set before a non-null data
 * source arrives. In edit mode the user drags rows by their drag handle to reorder them through
 * the adapter, and the new order is saved when edit mode is switched off. Expanding or collapsing
 * a row calls back into sectionExpand, which saves the collapsed set.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.ContentsItem;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.SimpleDividerItemDecoration;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class TiledTableOfContents extends Fragment implements PPAbstractTableOfContentsProvider, RecyclerViewDelegate {

    private TableOfContentsHelper tableOfContentsHelper = new TableOfContentsHelper();

    /**
     * The two lists below are lazy caches of saved preferences; null means they have not been
     * loaded yet.
     */
    private boolean _editMode = false;
    private ArrayList<String> _orderedSections = null;
    private ArrayList<String> _collapsedSections = null;
    private final TiledRecyclerViewAdapter _adapter;
    /**
     * requested width from the theme; -1 if none is requested, in which case the
     * max width dimension is used
     */
    private float requestedWidth;
    /**
     * sections are collapsed initially (i.e. not expanded) if this property is set to true
     */
    public static boolean sectionsAreInitiallyCollapsed = false;

    /**
     * The adapter is created once here, so it outlives the fragment's views. The theme width
     * defaults to -1 when the key is absent.
     */
    public TiledTableOfContents() {
        _adapter = new TiledRecyclerViewAdapter(this);
        requestedWidth = PPTheme.currentTheme().floatForKey("TableOfContents.Tiled.Width", -1);
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        tableOfContentsHelper.setContentView(contentView, this);
        return this;
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return tableOfContentsHelper.contentView();
    }

    @Override
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size screenSize) {tableOfContentsHelper.loadImageViewForPageNumber(imageView, pageNumber, screenSize);}

    @Override
    public void contentsItemClicked(PPUniquePageToken sourceToken) {
        this.contentView().selectPageWithToken(sourceToken);
    }


    @Override
    public float tableOfContentsWidth() {
        float maxWidth = PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_tiled_max_width);
        // A theme width such as 300 is taken as dp and converted to pixels; -1 falls back to the
        // max-width dimension, which is already in pixels. The helper then derives the final width
        // from either value.
        float width = requestedWidth != -1 ? PPTheme.dpToPixels(requestedWidth) : maxWidth;
        return TableOfContentsHelper.getTableOfContentsWidth(width);
    }

    @Override
    public int drawerLayoutLockMode() {
        return 1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posts a full rebind of every row 100 ms later on the main thread, rather than rebinding
        // inside this call.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if(_adapter!=null) {
                _adapter.notifyDataSetChanged();
            }
        }, 100);
    }

    @Override
    public boolean hasEditMode() {
        return true;
    }

    @Override
    public void setEditMode(boolean editMode) {
        // The adapter turns edit mode on or off for each row. On leaving edit mode the order
        // produced by any drags is saved.
        _editMode = editMode;
        if(_adapter!=null) {
            _adapter.setEditMode(_editMode);
        }
        if(!_editMode) {
            saveOrderedSections();
        }
    }

    @Override
    public boolean editMode() {
        return _editMode;
    }

    @Override
    public String themeNamespace() {
        return tableOfContentsHelper.themeNamespace();
    }

    @Override
    public void setThemeNamespace(String themeNamespace) {
        tableOfContentsHelper.setThemeNamespace(themeNamespace);
    }

    @Override
    public Document document() {
        return tableOfContentsHelper.document();
    }

    @Override
    public void setDocument(Document document) {
        tableOfContentsHelper.setDocument(document);
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return tableOfContentsHelper.dataSource();
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        tableOfContentsHelper.setDataSource(dataSource);
        // A non-null source rebuilds sections and articles; null empties the adapter.
        if (dataSource != null) {
            createContent();
        } else {
            clearContent();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        tableOfContentsHelper.setRootView(inflater.inflate(R.layout.tableofcontents_tiled, container, false));

        RecyclerView recyclerView = tableOfContentsHelper.rootView().findViewById(R.id.tocContainer);
        // If the layout has no tocContainer, no adapter or drag handling is attached, but the root
        // view is still returned.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Application.context()));
            recyclerView.setAdapter(_adapter);

            DragSortRecycler dragSortItemTouchHelper = new DragSortRecycler();

            // Drags start only from the drag_section view, which each row shows only once its edit
            // mode has reached the Enabled state.
            dragSortItemTouchHelper.setViewHandleId(R.id.drag_section);
            dragSortItemTouchHelper.setFloatingAlpha(0.4f);
            dragSortItemTouchHelper.setAutoScrollSpeed(0.3f);
            dragSortItemTouchHelper.setAutoScrollWindow(0.1f);
            dragSortItemTouchHelper.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                    // Moves are applied to the adapter straight away but persisted only when
                    // setEditMode(false) runs.
                    _adapter.moveSection(fromPosition, toPosition);
                }
            });

            dragSortItemTouchHelper.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {
                @Override
                public void onDragStart() {

                }

                @Override
                public void onDragStop() {

                }
            });

            // The same helper is registered in three roles, as decoration, touch listener and
            // scroll listener, so all three share its drag state.
            recyclerView.addItemDecoration(dragSortItemTouchHelper);
            recyclerView.addOnItemTouchListener(dragSortItemTouchHelper);
            recyclerView.addOnScrollListener(dragSortItemTouchHelper.getScrollListener());

        }
        return tableOfContentsHelper.rootView();
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token)
    {
        // A null token is ignored, leaving the previous selection highlighted.
        if(token!=null) {
            _adapter.setSelectedArticle(token);
        }
    }

    @Override
    public View tableOfContentsView() {
        return tableOfContentsHelper.rootView();
    }

    private void createContent() {
        // Styling from the feed below reads theme values in this namespace; the matching pop runs
        // at the end.
        PPTheme.currentTheme().pushThemeNamespace(themeNamespace());
        ArrayList<String> orderedSections = orderedSections();
        // Placeholder sections holding only a title are added first, in the saved order, so the
        // saved order wins over page order. Existing entries are detected through Section
        // equality.
        for (String title : orderedSections) {
            Section entry = new Section(title);
            if (!_adapter.sections().contains(entry)) {
                _adapter.sections().add(entry);
            }
        }
        // Articles are rebuilt from scratch on every call, while sections already in the adapter
        // are kept.
        _adapter.articles().clear();
        _adapter.invalidateArticles();
        for (int i = 0; i < dataSource().numberOfPages(); i++) {
            String title = dataSource().sectionForPageNumber(i);
            // Pages with a null or empty section title get no section and no article.
            if (title != null && !title.equals("")) {
                Section section = new Section(title);
                int index = _adapter.sections().indexOf(section);
                if (index == -1) {
                    // A section not seen before is appended and starts expanded unless its title
                    // is in the saved collapsed list.
                    section = new Section(title, dataSource().urlForPageNumber(i), i, !collapsedSections().contains(title));
                    tableOfContentsHelper.styleContentsItemFromFeed(section);
                    _adapter.sections().add(section);
                } else {
                    section = _adapter.sections().get(index);
                    // A placeholder still lacks a url, so it takes its url and page number from
                    // the first page that carries its title.
                    if (section.url() == null) {
                        section.init(title, dataSource().urlForPageNumber(i), i, !collapsedSections().contains(title));
                        tableOfContentsHelper.styleContentsItemFromFeed(section);
                    }
                }

                // When this static flag is set, every section is collapsed regardless of the saved
                // collapsed list.
                if(sectionsAreInitiallyCollapsed) {
                    // applied after styling from the feed so that it takes precedence
                    section.setExpanded(false);
                }

                PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(i, dataSource());
                // The card shows the page title and a short duration string made from the page
                // date, so each titled page needs a date.
                Article cardView = new Article(dataSource().titleForPageNumber(i), null,
                        PPStringUtils.getShortDurationString(dataSource().dateForPageNumber(i).getTime()),
                        0, title, dataSource().urlForPageNumber(i), i, token);

                tableOfContentsHelper.styleContentsItemFromFeed(cardView);
                // Articles are grouped by section title in page order. For example, pages 0 and 1
                // in "News" and page 2 in "Sport" give News → [0, 1] and Sport → [2].
                if (!_adapter.articles().containsKey(title)) {
                    ArrayList<Article> articles = new ArrayList<>();
                    articles.add(cardView);
                    _adapter.articles().put(title, articles);
                } else {
                    _adapter.articles().get(title).add(cardView);
                }
            }
        }

        // Iterating a clone lets sections be removed without a ConcurrentModificationException. A
        // saved title that no page uses still has a null url, so it is dropped here.
        for ( ContentsItem section: (ArrayList<Section>)_adapter.sections().clone()) {
            if (section.url() == null) {
                _adapter.sections().remove(section);
            }
        }
        _adapter.notifyDataSetChanged();
        PPTheme.currentTheme().popThemeNamespace(themeNamespace());
    }

    private void clearContent() {
        // Only the adapter is emptied; the cached order and collapsed lists are left as they are.
        _adapter.sections().clear();
        _adapter.articles().clear();
        _adapter.notifyDataSetChanged();
    }

    private ArrayList<String> orderedSections() {
        // Once loaded, the cached list is returned on later calls. If nothing is saved under the
        // document's key, an empty list is used, so no saved order applies.
        if (_orderedSections != null) {
            return _orderedSections;
        }
        String orderedSectionsKey = StringUtils.machineFormat("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());
        _orderedSections = new UserDefaults().stringsForKey(orderedSectionsKey);
        if (_orderedSections == null) {
            _orderedSections = new ArrayList<>();
        }
        return _orderedSections;
    }

    private void saveOrderedSections() {

        // Nothing is written unless the order list was loaded, which happens the first time
        // createContent runs.
        if (_orderedSections != null && _adapter != null) {

            UserDefaults defaults = new UserDefaults();

            // The cached list is refilled in place from the adapter's current section order, so it
            // and the saved value stay the same list.
            _orderedSections.clear();
            for (Section section : _adapter.sections()) {
                _orderedSections.add(section.title());
            }

            String key = StringUtils.machineFormat("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());
            defaults.setObject(_orderedSections, key);
            defaults.synchronize();
        }
    }

    private ArrayList<String> collapsedSections() {
        if (_collapsedSections != null) {
            return _collapsedSections;
        }
        String collapsedSectionsKey = StringUtils.machineFormat("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());
        _collapsedSections = new UserDefaults().stringsForKey(collapsedSectionsKey);
        if (_collapsedSections == null) {
            _collapsedSections = new ArrayList<>();
        }
        return _collapsedSections;
    }

    private void saveCollapsedSections() {
        // This relies on collapsedSections() having loaded the list, which createContent does for
        // any page with a section title. Every collapsed section is written again, not only the
        // one that changed.
        UserDefaults defaults = new UserDefaults();
        _collapsedSections.clear();
        for (Section section : _adapter.sections()) {
            if (!section.expanded()) {
                _collapsedSections.add(section.title());
            }
        }
        String collapsedSectionsKey = StringUtils.machineFormat("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());
        defaults.setObject(_collapsedSections, collapsedSectionsKey);
        defaults.synchronize();
    }

    @Override
    public void sectionExpand(String title, boolean expand) {
        // The holder calls this after toggling a section's expanded flag. The title and flag
        // passed in are not read, because the whole collapsed set is rebuilt from the adapter.
        saveCollapsedSections();
    }

}
