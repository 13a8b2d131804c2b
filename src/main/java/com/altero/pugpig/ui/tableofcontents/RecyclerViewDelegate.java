/*
 * Callbacks a contents list raises: expanding or collapsing a section by title, opening an item by
 * its page token, and loading a thumbnail for a page number at a given size.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.widget.ImageView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.Size;

public interface RecyclerViewDelegate {
    void sectionExpand(String sectionTitle, boolean expand);
    void contentsItemClicked( PPUniquePageToken uniquePageToken);
    void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size imageViewSize);
}
