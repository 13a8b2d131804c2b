/*
 * A details panel for a scrapbook that reuses the document actions view, hiding its purchase,
 * subscribe, archive and download controls. setCurrentScrapbook fills the title and last-updated
 * date, and updateDescriptions reads the page shown by currentPageControl to fill the title and
 * summary, falling back to "no pages" text. Both descriptions need the scrapbook and
 * currentPageControl set first, otherwise they are left unchanged.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PPScrapbookDetailsView extends PPDocumentActionsView {

    private Scrapbook _currentScrapbook;
    /**
     * Must be set before updateDescriptions can show page details; it is read, not owned, and
     * cleared by destroy.
     */
    public PPPagedDocControl currentPageControl;

    public PPScrapbookDetailsView(Context context) {
        super(context);
    }

    public PPScrapbookDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPScrapbookDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void destroy() {
        super.destroy();

        currentPageControl = null;
        _currentScrapbook = null;
    }

    @Override
    void initControl() {
        // Initialises with the theme's scrapbook background colour, then hides the controls a
        // scrapbook does not use.
        initControl(PPTheme.currentTheme().colorForKey("Scrapbook.BackgroundColor"));
        _primaryActionButton.setVisibility(GONE);
        _subscribeButton.setVisibility(GONE);
        _archiveButton.setVisibility(GONE);
        _downloadProgress.setVisibility(GONE);
    }

    /**
     * Returns this so creation and framing can be chained.
     */
    public PPScrapbookDetailsView initWithFrame(Rect rect) {
        ViewUtils.setViewFrame(this, rect);
        return this;
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // Descriptions are refreshed before the inherited handling of the change.
        updateDescriptionsAsync();
        super.observeValueForKeyPath(keyPath, object, change, context);
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        // Comparison is by reference, so passing the same scrapbook again skips all relabelling.
        if (scrapbook != _currentScrapbook) {
            _currentScrapbook = scrapbook;
        }
        else {
            return;
        }

        _issueLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_title));

        if (scrapbook.updatedDate() != null) {
            // Formats as day number, full month name and four-digit year, with month names fixed
            // to UK English.
            java.text.SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
            String lastupdated = PPStringUtils.get(R.string.pugpig_scrapbook_lastupdated);
            _dateLabel.setText(PPStringUtils.userFormat("%s %s", lastupdated, sdf.format(scrapbook.updatedDate())));
        } else {
            _dateLabel.setText("");
        }

        updateDescriptions();
    }

    void updateDescriptions() {
        if (_currentScrapbook == null) { return; }
        if (currentPageControl == null) { return; }

        // The page control's data source is cast to the extended type that supplies titles and
        // summaries.
        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)currentPageControl.dataSource();
        int index = (int)currentPageControl.thumbPageNumber();

        // Page details are shown only for an index within 0 to numberOfPages minus one; anything
        // else shows the no-pages text.
        if (_currentScrapbook.dataSource() != null && dataSource != null && index >= 0 && index < dataSource.numberOfPages()) {
            URL URL = dataSource.urlForPageNumber(index);
            // The page's URL is mapped to its index in the scrapbook's own data source to find the
            // document it came from.
            Document document = _currentScrapbook.documentForIndex(_currentScrapbook.dataSource().pageNumberForURL(URL));
            String title = dataSource.titleForPageNumber(index);

            // Add issue/title if available
            _titleLabel.setText((document != null) ? PPStringUtils.userFormat("%s   |   %s", document.name(), title) : title);
            _summaryLabel.setText(dataSource.summaryForPageNumber(index));
        } else {
            _titleLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_title_nopages));
            _summaryLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_copy_nopages));
        }

        // Runs after either branch so the inherited items reflect the new labels.
        refreshItems();
    }
}
