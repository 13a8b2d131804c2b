package com.altero.pugpig.ui;

import com.altero.pugpig.imagestore.DocumentImageStore;

/** A view that shows a paged doc control's pages as thumbnails and tells it (ValueChanged) the page picked there. */
public interface PagedDocControlNavigator extends Control {
    void setDataSource(DocumentImageStore dataSource);
    void setNumberOfPages(int numberOfPages);
    int pageNumber();
    void setPageNumber(int pageNumber);
    void setFractionalPageNumber(float pageNumber);
    void setPageOrientation(int orientation);
    void newImageForPageNumber(int pageNumber, int orientation);
}
