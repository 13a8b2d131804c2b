/*
 * Supplies the table-of-contents view for a content view and keeps selection in step both ways.
 * The control is created on first request and bound to the current data source. Its selection
 * event calls contentsSelectionChanged, which turns the selected page number into a page token and
 * asks the content view to show that page. updateContentsSelectionForPageWithToken maps a token
 * back to a page number to highlight. styleToc parses the document's style category into icon
 * placement, sections-only mode and display-property position, and hands them to the delegate's
 * setup inside the pushed theme namespace.
 */
package com.altero.pugpig.ui.tableofcontents.standard;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

@SuppressWarnings({"unused", "SameParameterValue"})
public class StandardTableOfContents implements PPAbstractTableOfContentsProvider {
    private PPContentViewTableOfContentsInterface _contentView;
    private Document _document;
    private DocumentExtendedDataSource _dataSource;
    private PPTableOfContentsDelegate _tableOfContentsDelegate;
    private TableOfContentsControl _tableOfContents;
    private String _themeNamespace;

    private void setTableOfContents(TableOfContentsControl tableOfContents) {
        this._tableOfContents = tableOfContents;
    }

    private TableOfContentsControl tableOfContents() {
        return _tableOfContents;
    }

    // Reached through the control's action registration; the token is built from the selected
    // number against the current data source.
    void contentsSelectionChanged() {
        contentView().selectPageWithToken(
                PPUniquePageToken.uniquePageTokenForPageNumber(tableOfContents().selectedPageNumber(), dataSource()));
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return _contentView;
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    @Override
    public Document document() {
        return _document;
    }

    @Override
    public int drawerLayoutLockMode() {
        return 0;
    }

    @Override
    public boolean editMode() {
        return false;
    }

    @Override
    public boolean hasEditMode() {
        return false;
    }

    // Creates the delegate and gives it the current document; setDocument keeps it updated
    // afterwards, so either call order leaves the delegate with the latest document.
    @Override public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        this._contentView = contentView;
        _tableOfContentsDelegate = new PPTableOfContentsDelegate();
        _tableOfContentsDelegate.document = _document;
        return this;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        _dataSource = dataSource;
        if(tableOfContents() != null) {
            tableOfContents().setSelectedPageNumber(-1);
            tableOfContents().setDataSource(dataSource);
        }
    }

    @Override
    public void setDocument(Document document) {
        _document = document;
        if(_tableOfContentsDelegate != null) {
            _tableOfContentsDelegate.document = document;
        }
    }

    @Override
    public void setEditMode(boolean editMode) {

    }

    @Override
    public void setThemeNamespace(String themeNamespace) {
        _themeNamespace = themeNamespace;
    }

    // Styles only when both a document and the control exist, so call after tableOfContentsView
    // and initWithContentView. The namespace is pushed first so every theme lookup, including
    // those in the delegate's setup, resolves within it, and it is popped at the end whether or
    // not styling ran.
    public void styleToc(Document fromDocument) {
        PPTheme currentTheme = PPTheme.currentTheme();
        currentTheme.pushThemeNamespace(themeNamespace());
        PPTableOfContentsDelegate.IconStyle iconPlacement = PPTableOfContentsDelegate.IconStyle.Unspecified;
        PPTableOfContentsDelegate.DisplayPropertyPosition displayPropertyPosition = new PPTableOfContentsDelegate.DisplayPropertyPosition();
        if(null != fromDocument && _tableOfContents != null) {
            // The category value is parsed into a dictionary read for iconplacement, type,
            // displaypropertyx and displaypropertyy.
            String category = fromDocument.categoryWithScheme("http://schema.pugpig.com/toc_style");
            boolean onlySection = false;
            String iconPlacementValue = null;
            if(category != null) {
                Dictionary attributesDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(category);
                if (attributesDictionary != null) {
                    iconPlacementValue = (String) attributesDictionary.objectForKey("iconplacement");
                    String tocType = (String) attributesDictionary.objectForKey("type");
                    // Type "sections" hides article items; section items are shown in every case.
                    if (tocType != null && tocType.equals("sections")) {
                        onlySection = true;
                    }
                    String displayPropertyX = (String) attributesDictionary.objectForKey("displaypropertyx");
                    displayPropertyPosition.setX(displayPropertyX);

                    String displayPropertyY = (String) attributesDictionary.objectForKey("displaypropertyy");
                    displayPropertyPosition.setY(displayPropertyY);
                }
            }
            // Placement is matched case-insensitively against none, left and right; any other
            // value or no value leaves Unspecified, which becomes None below, so no icons are
            // shown.
            if (iconPlacementValue != null) {
                switch (iconPlacementValue.toLowerCase(Locale.getDefault())) {
                    case "none":
                        iconPlacement = PPTableOfContentsDelegate.IconStyle.None;
                        break;
                    case "left":
                        iconPlacement = PPTableOfContentsDelegate.IconStyle.Left;
                        break;
                    case "right":
                        iconPlacement = PPTableOfContentsDelegate.IconStyle.Right;
                        break;
                }
            }

            if (iconPlacement == PPTableOfContentsDelegate.IconStyle.Unspecified) {
                iconPlacement = PPTableOfContentsDelegate.IconStyle.None;
            }

            _tableOfContentsDelegate.setupTableOfContents(_tableOfContents, iconPlacement, displayPropertyPosition);

            _tableOfContents.setShowsSectionItems(true);
            _tableOfContents.setShowsArticleItems(!onlySection);
        }
        PPTheme.currentTheme().popThemeNamespace(themeNamespace());
    }

    @Override
    public View tableOfContentsView() {
        if (tableOfContents() == null) {
            // Created once and reused. The handler is named by string, so renaming
            // contentsSelectionChanged requires changing this string too.
            setTableOfContents(new TableOfContentsControl(Application.context()));
            tableOfContents().setDataSource(dataSource());
            tableOfContents().addActionForControlEvents(this, "contentsSelectionChanged", 2);
            tableOfContents().setPadding(0, (int) PPTheme.currentTheme().scaleToDisplayDensity(0.0f), 0, 0);
        }
        return tableOfContents();
    }

    @Override
    public float tableOfContentsWidth() {
        // A theme width given in dp takes priority. Otherwise phones pass -1 and larger screens
        // pass the max-width dimension, and the helper decides the final width from that.
        float maxTocWidth = PPTheme.isPhone() ? -1.0f : PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_max_width);
        float width =  PPTheme.currentTheme().floatForKey("TableOfContents.Width", -1.0f);
        if(width != -1.0f) {
            width = PPTheme.dpToPixels(width);
        } else {
            width = maxTocWidth;
        }
        return TableOfContentsHelper.getTableOfContentsWidth(width);
    }

    @Override
    public String themeNamespace() {
        return _themeNamespace;
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        int pageNumber = -1;
        if (token != null) {
            pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        }

        if (pageNumber > -1) {
            tableOfContents().setSelectedPageNumber(pageNumber);
        }
    }
}
