/*
 * Keeps the saved pages as a list of uuid and URL dictionaries, loaded from a record file in the
 * scrapbook's folder and written back with the update date on each change. Each PagesDataSource is
 * built afresh from that list. It keeps only entries whose edition is found and whose URL that
 * edition's data source still maps to a page, so indexes shift as editions come and go.
 * documentForIndex, indexForPageNumber and removePageAtIndex each build one to map between indexes
 * and entries. A page is stored by URL and found again through pageNumberForURL.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The reader's saved pages, a document of its own: each page is an edition's page (the edition's uuid and the page's
 * URL), kept in the app's files folder under the scrapbook's path. Its data source shows, in the order they were saved,
 * the saved pages whose editions are on the device, through the editions' own data sources; an index is a page number
 * of that data source.
 */
public class Scrapbook extends Document {
	/**
	 * Set only by initWithPath, which must run before any other method that touches the folder or
	 * the record.
	 */
	private String path;
	/**
	 * Entries in save order, each holding "uuid" and "url" strings; entries whose edition is not
	 * on the device stay here but are not shown.
	 */
	private ArrayList<Dictionary> pages = new ArrayList<Dictionary>();

	/**
	 * The saved list is read back from the record as a plain object and cast.
	 */
	@SuppressWarnings("unchecked")
	public Scrapbook initWithPath(String name) {
		// The given name is a folder under the caches directory, made if missing.
		path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), name);
		FileManager.createDirectoryAtPath(path, true);
		Dictionary saved = Dictionary.withContentsOfFile(recordPath());
		if (saved != null) {
			// The saved list replaces the empty one, and the document's updatedDate is restored to
			// the last change.
			pages = (ArrayList<Dictionary>) saved.objectForKey("pages");
			updatedDate = (Date) saved.objectForKey("updated");
		}
		return this;
	}

	private String recordPath() {
		return StringUtils.stringByAppendingPathComponent(path, "Scrapbook");
	}

	private void pagesChanged() {
		// Every change stamps a new date and rewrites the whole record.
		updatedDate = new Date();
		Dictionary.withObjectsAndKeys(pages, "pages", updatedDate, "updated").writeToFile(recordPath());
	}

	@Override
	public DocumentDataSource dataSource() {
		// A new data source on each call reflects the pages and editions at that moment; one held
		// from earlier keeps its old indexes.
		return new PagesDataSource();
	}

	@Override
	public DocumentImageStore imageStore() {
		// Images are stored in a folder inside the scrapbook's own folder.
		return new DiskImageStore(StringUtils.stringByAppendingPathComponent(path, "ImageStore"));
	}

	public Document documentForIndex(int index) {
		PagesDataSource dataSource = new PagesDataSource();
		// An index outside the shown pages gives null.
		return index >= 0 && index < dataSource.numberOfPages() ? dataSource.documents.get(index) : null;
	}

	/** The index of the edition's page, or -1 if it is not saved. */
	public int indexForPageNumber(int pageNumber, Document document) {
		PagesDataSource dataSource = new PagesDataSource();
		// Matches the edition by identity and the page by its number in that edition. Indexes
		// count shown pages only: the sixth saved entry is index 3 when the first two entries'
		// editions are gone.
		for (int i = 0; i < dataSource.numberOfPages(); i++)
			if (dataSource.documents.get(i) == document && dataSource.pageNumbers.get(i) == pageNumber)
				return i;
		return -1;
	}

	public void addPageNumber(int pageNumber, Document document) {
		URL url = document.dataSource().urlForPageNumber(pageNumber);
		// A page with no URL, or one already saved, is ignored, so the list never holds the same
		// page twice.
		if (url != null && indexForPageNumber(pageNumber, document) == -1) {
			pages.add(Dictionary.withObjectsAndKeys(document.uuid(), "uuid", url.toExternalForm(), "url"));
			pagesChanged();
		}
	}

	public void removePageAtIndex(int index) {
		PagesDataSource dataSource = new PagesDataSource();
		if (index >= 0 && index < dataSource.numberOfPages()) {
			// The entry object is taken from the data source, so hidden entries earlier in pages
			// do not change which entry is removed.
			pages.remove(dataSource.entries.get(index));
			pagesChanged();
			// the images are kept by index
			clearRenderState();
		}
	}

	/** The saved pages that are on the device, each read from its edition's data source. */
	private class PagesDataSource implements DocumentExtendedDataSource {
		final ArrayList<Dictionary> entries = new ArrayList<Dictionary>();
		final ArrayList<Document> documents = new ArrayList<Document>();
		final ArrayList<Integer> pageNumbers = new ArrayList<Integer>();
		final ArrayList<DocumentExtendedDataSource> sources = new ArrayList<DocumentExtendedDataSource>();

		PagesDataSource() {
			// An entry is shown only if its edition is found and that edition's data source maps
			// its URL to a page; otherwise its page number stays -1 and the entry is skipped.
			for (Dictionary entry : pages) {
				Document document = DocumentManager.sharedManager().documentWithUuid(entry.stringForKey("uuid"));
				DocumentDataSource source = document != null ? document.dataSource() : null;
				int pageNumber = source != null ? source.pageNumberForURL(URLUtils.URLWithString(entry.stringForKey("url"))) : -1;
				// The four lists stay parallel, one slot per shown page.
				if (pageNumber != -1) {
					entries.add(entry);
					documents.add(document);
					pageNumbers.add(pageNumber);
					// Every shown edition's data source must be a DocumentExtendedDataSource; any
					// other kind throws ClassCastException here.
					sources.add((DocumentExtendedDataSource) source);
				}
			}
		}

		@Override
		public int numberOfPages() {
			return entries.size();
		}

		@Override
		public int pageNumberForURL(URL url) {
			// A URL gives the first shown page whose edition maps it to that page's number, or -1
			// when none does.
			for (int i = 0; i < entries.size(); i++)
				if (sources.get(i).pageNumberForURL(url) == pageNumbers.get(i))
					return i;
			return -1;
		}

		private boolean isPage(int i) {
			// Each method below returns null for an index outside the shown pages.
			return i >= 0 && i < entries.size();
		}

		@Override
		public URL urlForPageNumber(int i) {
			// This and the methods below turn index i into the edition's own page number and ask
			// that edition's data source.
			return isPage(i) ? sources.get(i).urlForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public String titleForPageNumber(int i) {
			return isPage(i) ? sources.get(i).titleForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public String summaryForPageNumber(int i) {
			return isPage(i) ? sources.get(i).summaryForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public String authorForPageNumber(int i) {
			return isPage(i) ? sources.get(i).authorForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public Date dateForPageNumber(int i) {
			return isPage(i) ? sources.get(i).dateForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public String sectionForPageNumber(int i) {
			return isPage(i) ? sources.get(i).sectionForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public String pageTypeForPageNumber(int i) {
			return isPage(i) ? sources.get(i).pageTypeForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public String uniqueIdForPageNumber(int i) {
			return isPage(i) ? sources.get(i).uniqueIdForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public URL externalURLForPageNumber(int i) {
			return isPage(i) ? sources.get(i).externalURLForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public Dictionary propertiesForPageNumber(int i) {
			return isPage(i) ? sources.get(i).propertiesForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public ArrayList<String> propertiesForPageNumber(int i, String scheme) {
			return isPage(i) ? sources.get(i).propertiesForPageNumber(pageNumbers.get(i), scheme) : null;
		}

		@Override
		public Dictionary relatedLinksForPageNumber(int i) {
			return isPage(i) ? sources.get(i).relatedLinksForPageNumber(pageNumbers.get(i)) : null;
		}

		@Override
		public URL linkForPageNumber(int i, String relationship) {
			return isPage(i) ? sources.get(i).linkForPageNumber(pageNumbers.get(i), relationship) : null;
		}

		@Override
		public ArrayList<URL> linksForPageNumber(int i, String relationship) {
			return isPage(i) ? sources.get(i).linksForPageNumber(pageNumbers.get(i), relationship) : null;
		}
	}
}
