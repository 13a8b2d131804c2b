/*
 * Finds and deletes cached files that a downloaded document no longer references. Each successful
 * download notification queues a document in state 5, and a single background thread takes queued
 * documents in order. For each document it builds a set of the paths that the document still
 * needs: its source, every page, manifest-listed assets and zip enclosures. It then deletes every
 * other file under the cache root. The queue list and its offset are shared between the worker
 * thread and the main queue, and they are guarded by gcLock.
 */
package com.altero.pugpig.net;

import android.util.Log;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

/**
 * Contains methods for collecting and tracking files used by documents and
 * removing any that are stale.
 */
public class GarbageCollector {
	/*
	 * Recursively searches for files that satisfy the given predicate and
	 * returns their canonical paths as a set.
	 */
	static HashSet<String> buildCachedFileList(String basePath) {
		return buildCachedFileList(basePath, file->true);
	}
	
	/**
	 * A path that cannot be listed yields an empty set. A file whose canonical path throws is
	 * skipped. The predicate filters files only, and directories are always descended into.
	 */
	static HashSet<String> buildCachedFileList(String basePath, Predicate<File> additionalTest) {
		HashSet<String> cachedFileList = new HashSet<String>();
		
		File[] files = new File(basePath).listFiles();
		
		if(files != null) {
		    for(File fileEnum: files) {
		        String canonicalPath = null;
		        
		        try { canonicalPath = fileEnum.getCanonicalPath(); } catch(IOException ex) { }
		        
		        if(canonicalPath != null) {
			        
			        if(fileEnum.isDirectory()) {
			        	// If the found path is a directory, look at its contents. 
			            cachedFileList.addAll(buildCachedFileList(canonicalPath, additionalTest));
			        }
			        else if(additionalTest.test(fileEnum))
			            cachedFileList.add(canonicalPath);
		        }
		    }
		}
	    
	    return cachedFileList;
	}
	
	/**
	 * Returns the sole shared instance of the garbage collector.
	 */
	public static GarbageCollector sharedGarbageCollector() {
		// The lazy creation is unguarded. The first call registers for download notifications and
		// starts the single worker thread.
		if(sharedInstance == null) {
			sharedInstance = new GarbageCollector();
			NotificationCenter.addObserver(sharedInstance, "downloadCompleted", Document.DownloadDidSucceedNotification, null);
			
			new Thread(new Runnable() {
				public void run() {
					Thread.currentThread().setName("KG Garbage Collector");
					sharedInstance.gcThread();
				}
			}).start();
		}
		
		return sharedInstance;
	}
	
	private static GarbageCollector sharedInstance;
	
	/**
	 * Index of the next document to process. Entries before it are finished but stay listed until
	 * the main queue removes them, which stops downloadCompleted from queuing them twice.
	 */
	private int gcDocumentOffset;
	
	private final ConditionLock gcLock = new ConditionLock();
	
	private final ArrayList<Document> gcDocumentList = new ArrayList<Document>();

	private HashSet<String> assetsForPageNumber(int pageNumber, Document document) {
		HashSet<String> assetPaths = new HashSet<String>();
		
		assetPaths.add(URLUtils.filePathFromURL(document.dataSource().urlForPageNumber(pageNumber)));
		
		if(document.dataSource() instanceof AtomFeedDataSource) {
			URL manifestURL = ((AtomFeedDataSource) document.dataSource()).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
			
			if(manifestURL != null) {
				assetPaths.add(URLUtils.filePathFromURL(manifestURL));
				
				HTMLManifest manifest = new HTMLManifest(manifestURL);
				// The manifest's entries are resolved against the remote form of its URL, and then
				// they are mapped back into cache paths.
				manifest.setBaseURL(remoteURLForCacheURL(manifestURL, document.cache()));
				
				if(manifest.cacheURLs() != null)
					for(URL cacheURL: manifest.cacheURLs())
						assetPaths.add(URLUtils.filePathFromURL(document.cache().cacheURLForURL(cacheURL)));
			}
			
			assetPaths.addAll(enclosuresForPageNumber(pageNumber, (AtomFeedDataSource) document.dataSource()));
		}
		
		return assetPaths;
	}
	
	private HashSet<String> enclosuresForPageNumber(int pageNumber, AtomFeedDataSource dataSource) {
		HashSet<String> assetPaths = new HashSet<String>();
		
		AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
		XMLDOMParser parser = entry.feed();
		
		// Only Atom links with rel enclosure and type application/zip under this entry count as
		// assets.
		Node [] nodes = parser.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entry.node());
		
		if(nodes != null)
			for(Node node: nodes)
				assetPaths.add(URLUtils.filePathFromURL(parser.urlFromQuery("@href", node)));
		
		return assetPaths;
	}
	
	private void gcThread() {
		for(;;) {
			gcLock.lock();
			
			// Sleeps until downloadCompleted or the main-queue cleanup signals that an unprocessed
			// document exists.
			while(gcDocumentOffset >= gcDocumentList.size())
				gcLock.await();
				
			final Document document = gcDocumentList.get(gcDocumentOffset);
			// The lock is released during the slow file work, so that new documents can be queued
			// meanwhile.
			gcLock.unlock();
			
			// Only Atom feed documents are cleaned. Their failures are reported through analytics,
			// so the loop keeps running.
			if(document.sourceTypeDelegate() instanceof AtomFeedDocumentType) {
				try {
					removeStaleFiles(document);
				}
				catch(Exception ex) {
					KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat("gcThread: %s (doc:%s)", Log.getStackTraceString(ex), document.uuid()));
				}
			}
			
			gcLock.lock();
			gcDocumentOffset++;
			gcLock.unlock();
			
			Dispatch.mainQueue().post(() -> {
				document.setState(5);
				
				gcLock.lock();
				final int offset = gcDocumentList.indexOf(document);
				
				if(offset != -1) {
					gcDocumentList.remove(offset);
					// Removing an entry before the offset shifts later entries left, so the offset
					// is decremented to keep pointing at the same next document.
					if(offset < gcDocumentOffset) gcDocumentOffset--;
					gcLock.signalAll();
				}
				
				gcLock.unlock();
			});
		}
	}

	private URL remoteURLForCacheURL(URL cacheURL, DocumentCache cache) {
		URL rootURL = URLUtils.URLWithString("http:///");
		String basePath = cache.cacheURLForURL(rootURL).getPath();
		basePath = cacheURL.getPath().substring(basePath.length());
		return URLUtils.URLWithString(basePath, rootURL);
	}

	private void removeStaleFiles(Document document) {
		PPFileURLCache cache = (PPFileURLCache) document.cache;
		
		// Candidates for deletion are every file under the cache directory of the root URL.
		final HashSet<String> cachedFiles = buildCachedFileList(cache.cacheURLForURL(URLUtils.URLWithString("http:///")).getPath());
		
		HashSet<String> assetPaths = new HashSet<String>();		
		assetPaths.add(URLUtils.filePathFromURL(cache.cacheURLForURL(document.sourceURL)));
		
		// Without a data source, only the source file is kept.
		final int numberOfPages = document.dataSource() != null ? document.dataSource().numberOfPages() : 0;
		
		for(int pageNumber = 0; pageNumber < numberOfPages; pageNumber++)
			assetPaths.addAll(assetsForPageNumber(pageNumber, document));
		
		cachedFiles.removeAll(assetPaths);
		
		// Each kept asset also keeps its stored header file, which is the asset path with a plist
		// extension.
		for(String assetPath: assetPaths)
			cachedFiles.remove(StringUtils.stringByAppendingPathExtension(assetPath, "plist"));
		
		for(String assetPath: cachedFiles) {
			PPLog.Log("GC: Removing %s", assetPath);
			FileManager.removeItemAtPath(assetPath);
		}
		
		// After the document's own files, the cache's shared cache is also collected.
		cache.gcSharedCache();
	}
	
	void downloadCompleted(Notification note) {
		Document document = (Document) note.object();
		
		if(document != null && document.state() == 5) {
			gcLock.lock();
			
			// A document that is already listed, whether pending or awaiting removal, is not added
			// again.
			if(!gcDocumentList.contains(document)) {
				gcDocumentList.add(document);
				gcLock.signalAll();
			}
			
			gcLock.unlock();
		}
	}
}
