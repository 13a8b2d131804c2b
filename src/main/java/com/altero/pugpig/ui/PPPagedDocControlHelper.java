/*
 * Injects body classes and custom data into the pages of a PagedDocControlEx and holds back pages
 * of a still-downloading document whose zip enclosures are not ready. Page loads arrive as control
 * events registered in the constructor and go to onPageLoad, which either empties the HTML or adds
 * an onload script; class and data changes are also pushed straight into the current WebView.
 * Readiness is cached per page file path in pageStatuses, and enclosureMap indexes the same
 * PageStatus objects by enclosure path. An unpack notification can therefore mark the affected
 * pages dirty and refresh the current one. destroy must run to drop the observers and load
 * handlers.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Node;

class PPPagedDocControlHelper {

	/** Document supporting progressive updates */
	private Document progressiveDocument;
	
	private final PagedDocControlEx pageControl;
	private final HashMap<String, PageStatus> pageStatuses = new HashMap<String, PageStatus>();
	/**
	 * One PageStatus may sit in several lists: pages A and B that share enclosure e2 give e2
	 * mapped to [A, B].
	 */
	private final HashMap<String, ArrayList<PageStatus>> enclosureMap = new HashMap<String, ArrayList<PageStatus>>();
	/**
	 * The add and remove methods keep these two sets disjoint.
	 */
	final HashSet<String> classesToAdd = new HashSet<String>();
	final HashSet<String> classesToRemove = new HashSet<String>();
	Dictionary customDataDictionary = new Dictionary();
	boolean zoomable = false;

	PPPagedDocControlHelper(PagedDocControlEx pager) {
		pageControl = pager;
		registerLoadEvent();
	}

	void addBodyClass(String classNames) {

		// Splits on single spaces, so "a  b" yields "a", "" and "b", and the empty name is stored
		// like any other.
		String[] classArray = classNames.split(" ");

		for (String cls : classArray) {

			cls = cls.trim();
			classesToAdd.add(cls);
			// Removing the name from the opposite set makes the latest call win: a remove followed
			// by an add leaves it only in classesToAdd.
			classesToRemove.remove(cls);
		}
		// Pushes the change into the visible page now; pages loaded later get it from onPageLoad.
		updateCurrentPageView();
	}

	void removeBodyClass(String classNames) {

		String[] classArray = classNames.split(" ");

		for (String cls : classArray) {

			cls = cls.trim();
			classesToRemove.add(cls);
			classesToAdd.remove(cls);
		}
		updateCurrentPageView();
	}

	void setCustomDataDictionary(Dictionary dict) {
		customDataDictionary = dict;
		updateCurrentPageView();
	}

	// --------------------------------------------------------------------------------------------
	// Tracks whether the enclosures of a page are available
	private static class PageStatus {
		URL url;
		ArrayList<String> enclosures = new ArrayList<String>();
		boolean dirty = true;
		boolean ready;

		private PageStatus(PPDataSource dataSource, int pageNumber) {
			url = dataSource.urlForPageNumber(pageNumber);
			AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
			XMLDOMParser feed = entry.feed();

			// Collects the local path of every zip enclosure link in this page's feed entry.
			Node[] nodes = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entry.node());
			if (nodes != null) {
				for (Node linkNode : nodes) {
					String filePath = URLUtils.filePathFromURL(feed.urlFromQuery("@href", linkNode));
					enclosures.add(filePath);
				}
			}
		}

		private void updateReadyState() {
			// A clean status returns its cached ready value without touching the file system.
			if (dirty) {
				ready = true;
				for (String filePath : enclosures) {
					// The first enclosure that fails the existence and size checks marks the page
					// not ready and ends the loop.
					if (
							(!FileManager.fileExistsAtPath(filePath)) ||
							(FileManager.fileSize(filePath) != 0)) {
						ready = false;
						break;
					}
				}
				dirty = false;
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	// On load handlers injecting body classes and data into the page
	private void onPageLoad(StringBuilder pageHTML, boolean background) {

		if (!currentPageIsAvailable()) {
			// The StringBuilder is edited in place as the handler's only output, so an unavailable
			// page is left with empty HTML.
			pageHTML.setLength(0);
			return;
		}

		Dictionary dict = new Dictionary();
		dict.setBool(background, "ppIsBackground");
		String scriptString = PPWebViewUtils.scriptWithDataDictionary(dict, classesToAdd, classesToRemove, customDataDictionary);
		// Same script as updateCurrentPageView, except that ppIsBackground follows the load type.
		PPWebViewUtils.insertOnLoadScriptIntoHTML(pageHTML,	scriptString);

		if (zoomable) {
			PPWebViewUtils.supportZoomable(pageHTML);
		}
		
		if (!background) {
			pageControl.mainWebView.setZoomEnabled(zoomable); 
		}
	}
	private void onPageLoadBackground(StringBuilder pageHTML) {
		onPageLoad(pageHTML, true);
	}
	private void onPageLoadForeground(StringBuilder pageHTML) {
		onPageLoad(pageHTML, false);
	}
	private void registerLoadEvent() {
		// Handlers are named by string, so renaming these methods breaks registration, and the
		// event numbers must match those in unregisterLoadEvent.
		pageControl.addActionForControlEvents(this, "onPageLoadForeground", 4194304);
		pageControl.addActionForControlEvents(this, "onPageLoadBackground", 8388608);
	}
	private void unregisterLoadEvent() {
		pageControl.removeActionForControlEvents(this, "onPageLoadForeground", 4194304);
		pageControl.removeActionForControlEvents(this, "onPageLoadBackground", 8388608);
	}

	private void updateCurrentPageView() {
		// Nothing happens when no page view exists; that page gets the state from onPageLoad when
		// it loads.
		WebView webView = (WebView)pageControl.currentPageView;
		if (webView != null) {
			Dictionary dict = new Dictionary();
			dict.setBool(false, "ppIsBackground");

			String script = PPWebViewUtils.scriptWithDataDictionary(dict, classesToAdd, classesToRemove, customDataDictionary);
			webView.evaluateJavaScriptFromString(script, null);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Check for required enclosures (used in progressive updates)
	boolean currentPageIsAvailable() {

		// Gating applies only while a progressive document is set and not yet downloaded.
		if ((progressiveDocument == null) || PPDocumentUtils.isDownloaded(progressiveDocument)) {
			return true;
		}

		// PageStatus needs a PPDataSource, so any other source counts as unavailable.
		if ((pageControl.dataSource == null) || !(pageControl.dataSource instanceof PPDataSource)) {
			return false;
		}

		int pageNumber = pageControl.pageNumber;
		if ((pageNumber < 0) || (pageNumber >= pageControl.dataSource.numberOfPages())) {
			return false;
		}

		String filePath = URLUtils.filePathFromURL(pageControl.dataSource.urlForPageNumber(pageNumber));
		if (filePath == null) {
			return false;
		}

		PageStatus pageStatus = pageStatuses.get(filePath);
		// Built once per page path and registered under each of its enclosures, so later checks
		// reuse it.
		if (pageStatus == null) {

			pageStatus = new PageStatus((PPDataSource)pageControl.dataSource, pageNumber);

			for (String path : pageStatus.enclosures) {

				ArrayList<PageStatus> list = enclosureMap.get(path);
				if (list == null) {
					list = new ArrayList<PageStatus>();
					enclosureMap.put(path, list);
				}
				list.add(pageStatus);
			}

			pageStatuses.put(filePath, pageStatus);
		}

		pageStatus.updateReadyState();
		return pageStatus.ready;
	}

	// --------------------------------------------------------------------------------------------
	// Progressive updates (KVO and notification callbacks)
	private void addObservers() {
		if (progressiveDocument != null) {
			NotificationCenter.addObserver(this, "unpackCompleted", Document.UnpackCompletedNotification, progressiveDocument);
			progressiveDocument.addObserver(this, "state", 0, null);
		}
	}

	private void removeObservers() {
		if (progressiveDocument != null) {
			progressiveDocument.removeObserver(this, "state");
			NotificationCenter.removeObserver(this, Document.UnpackCompletedNotification, progressiveDocument);
		}
	}

	void setProgressiveUpdates(Document prog) {
		// removeObservers reads progressiveDocument, so it must run before the field is replaced,
		// or the old document keeps its observers.
		removeObservers();
		progressiveDocument = prog;
		addObservers();
	}

	void destroy() {
		removeObservers();
		unregisterLoadEvent();
		progressiveDocument = null;
	}

	/**
	 * Ignores keyPath and the change. When the document state is 5, 6 or 0, both caches are
	 * dropped and rebuilt by the next currentPageIsAvailable call.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

		int state = ((Document)progressiveDocument).state();
		if ((state == 5) || (state == 6) || (state == 0)) {
			pageStatuses.clear();
			enclosureMap.clear();
		}
	}

	void unpackCompleted(Notification notification) {

		Document doc = (Document)notification.object();
		if (doc != progressiveDocument) {
			return;
		}

		Dictionary userInfo = notification.userInfo();
		if ((userInfo == null) || !userInfo.boolForKey("completed")) {
			return;
		}

		URL url = userInfo.URLStringForKey("url");
		// The unpacked URL is mapped through the document cache to a file path before enclosureMap
		// is looked up.
		String filePath = URLUtils.filePathFromURL(progressiveDocument.cache().cacheURLForURL(url));
		if (filePath == null) {
			return;
		}

		ArrayList<PageStatus> list = enclosureMap.get(filePath);
		if (list == null) {
			return;
		}

		boolean hasDataSource = (pageControl.dataSource != null);
		boolean refreshed = false;

		// Every page using the enclosure is marked dirty. Only the first status whose page number
		// equals the current page triggers a refresh and the PPProgressivePageReloaded
		// notification.
		for (PageStatus status : list) {

			status.dirty = true;

			if (hasDataSource && !refreshed) {

				int pageNumber = pageControl.dataSource.pageNumberForURL(status.url);
				if (pageNumber == pageControl.pageNumber) {

					pageControl.refreshPageNumber(pageNumber, 0);
					NotificationCenter.postNotification("PPProgressivePageReloaded", pageControl);
					refreshed = true;
				}
			}
		}
	}
}
