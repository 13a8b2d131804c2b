/*
 * This is the contract for a table-of-contents panel that is bound to a content view through
 * initWithContentView. The panel holds a data source, a document and a theme namespace, and it
 * supplies its own View, its width and a drawer lock mode. updateContentsSelectionForPageWithToken
 * tells it which page is current so that it can move its selection. Edit mode is optional, and
 * hasEditMode reports whether the panel supports it.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

public interface PPAbstractTableOfContentsProvider{

    abstract public float tableOfContentsWidth();

    abstract public boolean hasEditMode();

    abstract public boolean editMode();

    abstract public void setEditMode(boolean editMode);

    abstract public int drawerLayoutLockMode();

    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);

    abstract public PPContentViewTableOfContentsInterface contentView();

    abstract public View tableOfContentsView();

    abstract public void setDataSource(DocumentExtendedDataSource dataSource);

    abstract public DocumentExtendedDataSource dataSource();

    abstract public void setDocument(Document document);

    abstract public Document document();


    abstract public void updateContentsSelectionForPageWithToken(PPUniquePageToken token);

    abstract public void setThemeNamespace(String name);

    abstract public String themeNamespace();

}
