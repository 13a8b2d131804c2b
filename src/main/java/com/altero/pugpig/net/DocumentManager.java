package com.altero.pugpig.net;

import android.os.Build;

import androidx.core.os.LocaleListCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DocumentManager
{
	private static boolean StaticUseCacheAge = false;
	
	/**
	 * Posted after documents have been updated from an OPDS feed
	 */
	public static String OPDSChangedNotification = "OPDSChangedNotification";
	
	private static String activeLocale;
	private static DocumentManager StaticSharedManager;
	private static Class<? extends DocumentCache> StaticCacheClass;

	/**
	 * If set, the max number of documents we store locally. Older downloads are pruned automatically.
	 */
	protected int maximumDocuments;
	
	private Method willSendRequest;
	private Method connectionDidFailWithError;
	private Method shouldDisplayError;
	
	public static Class<? extends DocumentCache> cacheClass()
	{
		if (StaticCacheClass == null)
		{
			StaticCacheClass = FileURLCache.class;
		}
		return StaticCacheClass;
	}
	
	/**
	 * Set the cache class. Only allow this if cacheClass is currently null.
	 */
	public static void setCacheClass(Class<? extends DocumentCache> cacheClass)
	{
		// This has an effect only before the first cacheClass() call, because that call fills in
		// FileURLCache.
		if (StaticCacheClass == null)
		{
			StaticCacheClass = cacheClass;
		}
	}
	
	/**
	 * Flags whether the cache age should be used
	 */
	public static void setUseCacheAge(boolean useCacheAge)
	{
		StaticUseCacheAge = useCacheAge;
	}
	
	static boolean useCacheAge()
	{
		return StaticUseCacheAge;
	}
	
	/**
	 * The apps delegate
	 */
	protected Object downloadDelegate;
	
	/**
	 * Array of Document objects we're managing
	 */
	protected ArrayList<Document> documents;
	
	/**
	 * Default path under which to store documents and supporting files
	 */
	protected String docDirectory;
	
	protected String userAgent;
	
	/**
	 * List of Document.uuid values indicating the order documents were previously loaded
	 */
	protected ArrayList<String> preferredDocumentUuidLoadOrder;
	
	/**
	 * Authorisation objects which can process auth failures and generate authorised requests.
	 */
	protected ArrayList<Authorisation> authProviders;
	
	/**
	 * clearIssueLock guards clearIssueList and clearIssueOffset. Entries before the offset have
	 * had their files deleted and are waiting for main-queue cleanup. Entries from the offset
	 * onward are still to be deleted by the clearing thread.
	 */
	protected ConditionLock clearIssueLock;
	protected ArrayList<Issue> clearIssueList;
	protected int clearIssueOffset;
	
	protected int networkActivityCount;
	
	/**
	 * Constructs a DocumentManager singleton that manages a collection of documents from within
	 * a documents directory
	 */	
	DocumentManager()
	{
		// Only the first instance becomes the shared one. sharedManager depends on this assignment
		// happening in the constructor.
		if (StaticSharedManager == null)
			StaticSharedManager = this;
		
		String documentsPath = FileManager.cachesDirectoryPath();
		documentsPath = StringUtils.stringByAppendingPathComponent(documentsPath,"KGDocuments");

		// The directory must exist before addExistingDocs lists it.
		FileManager.createDirectoryAtPath(documentsPath, true);
		this.setDocDirectory(documentsPath);
		this.setDocuments(new ArrayList<Document>());
		this.setAuthProviders(new ArrayList<Authorisation>());
		
		this.clearIssueLock = new ConditionLock();
		this.clearIssueList = new ArrayList<Issue>();
		this.clearIssueOffset = 0;		
		
		// Spawn off the clearIssue thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("clearIssueThread");
				clearIssueThread();
			}
		}).start();
		
		// Locale.US keeps the SDK number in ASCII digits, for example "PugpigNetwork 3.0.0, 2.1
		// (Maker Model, Android 33)".
		this.setUserAgent(String.format(Locale.US, "PugpigNetwork %s, %s (%s %s, Android %d)",
				"3.0.0",
				Application.versionName(),
				Build.MANUFACTURER,
				Build.MODEL,
				Build.VERSION.SDK_INT));
		
		NotificationCenter.addObserver(this, "downloadCompletedNotification", Issue.DownloadCompletedNotification, null);
		
		this.addExistingDocs();
		
		// Check for orphaned issues
		this.clearOrphanedIssues();
	}
	
	public void addAuthorisation(Authorisation authorisation)
	{
		authProviders.add(authorisation);
	}
	
	boolean addDocument(Document document)
	{
		// When a limit is set and reached, new documents are refused rather than evicting existing
		// ones.
		if (maximumDocuments != 0 && documents.size()>=maximumDocuments)
			return false;

		documents.add(document);
		this.removeOldDocuments();
		return true;
	}
	
	/**
	 * Create and add a document based on a feed entry
	 */
	public Document addDocumentFromOPDSEntry(OPDSEntry entry)
	{
		String uuid, name, description, author;
		URL coverImageURL;
		Document result;
		Date updatedDate, issueDate;
		ArrayList<Dictionary> categories;
		ArrayList<Dictionary> links;
		boolean draft;
		
		name = entry.title();
		description = entry.summary();
		author = entry.author();
		coverImageURL = entry.imageLink();
		updatedDate = entry.updatedDate();
		categories = entry.attributesForNodeFromQuery("atom:category");
		links = entry.attributesForNodeFromQuery("atom:link");
		draft = entry.draft();

		// Issue date falls back from issued, to published, to updated.
		issueDate = entry.issuedDate();
		if (issueDate == null)
			issueDate = entry.publishedDate();
		if (issueDate == null)
			issueDate = updatedDate;

		// The entry's unique id is used as the uuid
		uuid = entry.uniqueId();
		
		ArrayList<String> supportedTypes = this.supportedTypes();
		// The first registered type with a link wins, and a buy link beats a plain acquisition
		// link of the same type. The method returns after that type even if the document could not
		// be added.
		for (String type : supportedTypes)
		{
			URL sourceURL;
			boolean isBuy = false;
			
			sourceURL = entry.acquisitionBuyLinkOfType(type);
			if (sourceURL != null)
				isBuy = true;
			else
				sourceURL = entry.acquisitionLinkOfType(type);
			if (sourceURL != null)
			{
				result = this.addDocumentWithUuid(uuid, issueDate);
				if (result != null)
				{
					result.setName(name);
					result.setDescription(description);
					result.setAuthor(author);
					result.setCoverImageURL(coverImageURL);
					result.setSourceURL(sourceURL, type, isBuy);
					result.setUpdatedDate(updatedDate);
					result.setIssueDate(issueDate);
					result.setCategories(categories);
					result.setLinks(links);
					result.setDraft(draft);
					result.synchronize();
				}
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Either retrieve the document associated with this uuid, or create a new Document with the given uuid.
	 * Returns null if the new document could not be added.
	 */
	public Document addDocumentWithUuid(String uuid, Date issueDate)
	{
		Document result;
		
		result = this.documentWithUuid(uuid);
		if (result == null)
		{
			result = new Document(uuid, issueDate);
			if (result.isValid())
			{
				result.setFilePath(StringUtils.stringByAppendingPathComponent(this.docDirectory,result.uniqueName()));
				if (!this.addDocument(result))
				{
					result.setDirty(false);
					result = null;
				}
			}
		}
		else
		{
			// Move to the end of our array to indicate LRU
			this.documents.remove(result);
			this.documents.add(result);
		}
		
		return result;
	}
	
	/**
	 * Add or update documents in a feed
	 * @param clear true if documents not included in feed should be removed.
	 * @return number of documents added new to our collection
	 */
	public int addDocumentsFromOPDSFeed(OPDSFeed feed, boolean clear)
	{
		int result = 0;
		
		// Documents referenced by this feed, in feed order
		ArrayList<Document> newDocuments = new ArrayList<Document>();

		for (int n=0; n<feed.numberOfEntries(); ++n)
		{
			Document document;
			OPDSEntry entry = feed.entryAtIndex(n);
			
			if (entry.deletedEntry())
			{
				document = this.documentWithUuid(entry.deletedUniqueId());
				if (document != null)
				{
					Log.log("OPDS explicitly removing deleted document %s", document.uuid());
					this.removeDocument(document);
				}
			}
			else
			{
				boolean existing = this.documentWithUuid(entry.uniqueId())!=null;

				document = this.addDocumentFromOPDSEntry(entry);
				if (document != null)
				{
					newDocuments.add(document);
					
					if (existing)
					{
						Date validityDate = entry.validityDate();
						// Content is cleared only when the last download is older than the entry's
						// validity date. If either date is missing, nothing is cleared.
						if (document.lastDownloadedDate() != null && validityDate != null &&
								document.lastDownloadedDate().before(validityDate))
						{
							Log.log("OPDS explicitly clearing invalidated document %s", document.uuid());
							document.clearContent();
						}
					}
					else
					{
						// Only documents that did not exist before this feed are counted.
						++result;
					}
				}
			}
		}
		
		// Implicit removal needs at least one entry that produced a document, so an empty feed
		// never wipes the collection.
		if (clear && newDocuments.size()>0)
		{
			// Implicit deletion of old documents
			int n = documents.size();
			// Walk from the end so that removeDocument shrinking the list never shifts an entry
			// that has not been visited yet.
			while (n>0)
			{
				Document document = documents.get(n-1);
				if (!newDocuments.contains(document))
				{
					Log.log("OPDS implicitly removing unreferenced document %s", document.uuid());
					this.removeDocument(document);
				}
				--n;
			}
		}
		
		ArrayList<String> uuids = new ArrayList<String>(newDocuments.size());
		for (Document document : newDocuments)
			uuids.add(document.uuid());
		this.setPreferredDocumentUuidLoadOrder(uuids);
		
		return result;
	}
	
	public interface OPDSResponseHandler
	{
		void apply(int param, Exception exception);
	}
	
	public void addDocumentsFromOPDSFeedURL(final URL finalSaveUrl, final boolean clear, OPDSResponseHandler handler)
	{
		final OPDSResponseHandler fResponseHandler = handler;
		
		AsynchronousDownloadCompletionHandler completionHandler = new AsynchronousDownloadCompletionHandler() {
			@Override
			public void run(URLResponse response, byte[] data, Exception error)
			{
				// Balances the startNetworkActivity before the request. It comes first so every
				// completion path decrements the count.
				DocumentManager.this.endNetworkActivity();

				int result = 0;
				
				// Check for x-pugpig-vary- headers
				if (error == null && response != null)
				{
					StringBuilder variesHeader = null;
					Dictionary headerFields = response.allHeaderFields();
					
					if (headerFields != null)
					{
						ArrayList<String> allKeys = headerFields.allKeys();
						for (String key : allKeys)
						{
							if (key.toLowerCase().startsWith("x-pugpig-vary-"))
							{
								if (variesHeader == null)
									variesHeader = new StringBuilder();
								else
									variesHeader.append(", ");
								// The prefix "x-pugpig-vary-" is 14 characters and is matched
								// case-insensitively. The original key is cut at the same length,
								// so "X-Pugpig-Vary-Region: uk" logs as "Region:uk".
								variesHeader.append(key.substring(14));
								variesHeader.append(":");
								variesHeader.append((String) headerFields.objectForKey(key));
							}
						}
					}
					if (variesHeader != null)
					{
						Log.log("OPDS varies by %s", variesHeader.toString());
					}
				}
				
				if (error != null)
				{
					Log.log("OPDS %s: %s", finalSaveUrl.toString(), error);
				}
				else if (data != null)
				{
					OPDSFeed opdsFeed = new OPDSFeed(data);

					URL baseURL = response.URL();
					if (baseURL == null)
						baseURL = finalSaveUrl;
					opdsFeed.setBaseURL(baseURL);

					result = DocumentManager.this.addDocumentsFromOPDSFeed(opdsFeed, clear);
					NotificationCenter.postNotification(DocumentManager.OPDSChangedNotification, opdsFeed);
				}
				
				if (fResponseHandler != null)
					fResponseHandler.apply(result, error);
			}
		};
		
		URLRequest request = new URLRequest(finalSaveUrl);
		this.willSendRequest(request);

		DocumentManager.this.startNetworkActivity();

		new AsynchronousDownloader(request,completionHandler);
	}
	
	/**
	 * Look for existing documents on disk and associate them with Document objects
	 */
	void addExistingDocs()
	{
		ArrayList<String> contents = FileManager.contentsOfDirectoryAtPath(this.docDirectory);
		Map<String, Document> docLookup = new HashMap<String, Document>(contents.size());

		ArrayList<Document> entries = new ArrayList<Document>(contents.size());
		
		for (String path : contents)
		{
			String filePath = StringUtils.stringByAppendingPathComponent(this.docDirectory,path);
			Document doc = new Document(filePath);
			// A directory entry is accepted only if its Document rebuilds the same unique name.
			// Anything else in the folder is ignored.
			if (doc.isValid() && doc.uniqueName().equals(path))
			{
				// Add reverse order (most recent first)
				int idx = 0;
				for (Document entry : entries)
				{
					if (entry.issueDate.before(doc.issueDate))
						break;
					++idx;
				}
				entries.add(idx, doc);
				docLookup.put(doc.uuid(), doc);
			}
		}
		
		// If a preferred load order was saved, add those documents first
		if (preferredDocumentUuidLoadOrder() != null)
		{
			for (String uuid : preferredDocumentUuidLoadOrder())
			{
				Document doc = docLookup.get(uuid);
				if (doc != null)
				{
					addDocument(doc);
					docLookup.remove(uuid);
					entries.remove(doc);
				}
			}
		}
		
		for (Document doc : entries)
		{
			addDocument(doc);
		}
	}
	
	/**
	 * List of auth providers we are delegating to.
	 */
	ArrayList<Authorisation> authProviders()
	{
		return this.authProviders;
	}
	
	/**
	 * Clear all files for this issue (this is an asynchronous process)
	 */
	void clearIssue(Issue issue)
	{
		// An issue already queued is ignored. The signal wakes the clearing thread.
		this.clearIssueLock.lock();
		if (!this.clearIssueList.contains(issue))
		{
			this.clearIssueList.add(issue);
			this.clearIssueLock.signalAll();
		}
		this.clearIssueLock.unlock();
	}
	
	void clearIssueThread()
	{
		while (true)
		{
			this.clearIssueLock.lock();
			// Sleep until there is an issue the thread has not yet processed. clearIssue and the
			// main-queue cleanup both signal.
			while(clearIssueOffset >= clearIssueList.size())
			{
				this.clearIssueLock.await();
			}
			
			final Issue finalIssue = this.clearIssueList.get(clearIssueOffset);
			// Release the lock while deleting files so clearIssue and clearingIssue are not
			// blocked by disk work.
			this.clearIssueLock.unlock();
			
			ArrayList<URL> items = FileManager.contentsOfDirectoryAtURL(finalIssue.contentURL());
			if (items != null)
			{
				for (URL menuItem : items)
					FileManager.removeItemAtURL(menuItem);
			}
			
			this.clearIssueLock.lock();
			// The issue stays in the list after this step, so clearingIssue keeps returning true
			// until the main-queue block removes it.
			++clearIssueOffset;
			this.clearIssueLock.unlock();
			
			Dispatch.mainQueue().post(new Runnable() {
				@Override
				public void run() {
					Library library = Library.sharedLibrary();
					
					String issueName = finalIssue.name();
					// The cleanup runs only if the library still has an issue with this name. The
					// document is reset to New so it can be downloaded again.
					if (library.issueWithName(issueName) != null)
					{
						library.removeIssue(finalIssue);
						Document doc = DocumentManager.this.documentWithUuid(issueName);
						if (doc != null)
						{
							doc.initIssue();
							doc.setState(DocumentStates.New);
						}
					}
					
					// Lock back and remove from clearIssueList
					clearIssueLock.lock();
					int index = clearIssueList.indexOf(finalIssue);
					if (index != -1)
					{
						clearIssueList.remove(index);
						// Removing an entry before the offset shifts later entries down by one.
						// For example, with the offset at 2, removing index 0 moves the offset to
						// 1 so the next unprocessed issue is not skipped.
						if (index < clearIssueOffset)
							--clearIssueOffset;
						clearIssueLock.signalAll();
					}
					clearIssueLock.unlock();
				}
			});
		}
	}
	
	/**
	 * Look for issues with no documents, or whose documents are being cleared
	 */
	void clearOrphanedIssues()
	{
		for (Issue issue : Library.sharedLibrary().issues())
		{
			Document doc = this.documentWithUuid(issue.name());
			if (doc == null || doc.state()==DocumentStates.Clearing)
			{
				Log.log("Clearing orphaned issue %s", issue.name()!=null?issue.name():"(???)");
				this.clearIssue(issue);
			}
		}
	}
	
	public void clearRenderState()
	{
		for (Document document : documents)
			document.clearRenderState();
	}

	/**
	 * Returns true from the moment an issue is queued until its main-queue cleanup has removed it.
	 */
	boolean clearingIssue(Issue issue)
	{
		boolean result;
		this.clearIssueLock.lock();
		result = this.clearIssueList.contains(issue);
		this.clearIssueLock.unlock();
		return result;
	}
	
	public static DocumentManager sharedManager()
	{
		if (StaticSharedManager == null)
			new DocumentManager();
		return StaticSharedManager;
	}
	
	/**
	 * Returns the currently reading document, or null if there is no current document
	 */
	public Document currentlyReadingDocument()
	{
		Document result = null;
		
		Issue issue = Library.sharedLibrary().currentlyReadingIssue();
		if (issue != null)
		{
			result = this.documentWithUuid(issue.name());
		}
		return result;
	}
	
	String docDirectory()
	{
		return this.docDirectory;
	}
	
	/**
	 * Looks up a document using its filename
	 */
	Document documentWithUniqueName(String uniqueName)
	{
		for (Document document : documents)
		{
			if (document.uniqueName().equals(uniqueName))
				return document;
		}
		return null;
	}

	/**
	 * Find a document with a specific uuid value
	 * @param uuid
	 * @return The Document, or null (if doesn't exist)
	 */
	public Document documentWithUuid(String uuid)
	{
		for (Document document : documents)
		{
			if (document.uuid().equals(uuid))
				return document;
		}
		return null;
	}
	
	/**
	 * The full list of documents we're managing and downloading. A convenience method allows
	 * clients to look up individual Document objects by uuid.
	 */
	public ArrayList<Document> documents()
	{
		return this.documents;
	}
	
	void downloadCompletedNotification(Notification notification)
	{
		Issue issue = (Issue) notification.object();
		Document doc = this.documentWithUuid(issue.name());
		if (doc != null)
		{
			doc.downloadCompleteNotification();
		}
	}
	
	/**
	 * Delegate object. The following methods are looked up on it by name; none of them
	 * are required and the delegate should only implement the ones it wants to use:
	 * 
	 * void willSendRequest(URLRequest request)
	 * 
	 * 	Called just prior to making a request.
	 * 
	 * boolean shouldDisplayError(Exception error, String title, String message)
	 *
	 *	Called just prior to displaying an error. Allows the app to suppress errors if it wants
	 * 	Return true to allow display, false to prevent
	 * 
	 * boolean connectionDidFailWithError(AssetURLConnection connection, Exception error)
	 * 
	 * 	Called when a streaming connection receives a network error.
	 * 
	 * void willScheduleDownloadFromQueue(ArrayList downloadQueue)
	 * 
	 * 	Called just prior to scheduling a download from the queue.
	 */
	
	public Object downloadDelegate()
	{
		return this.downloadDelegate;
	}
	
	/**
	 * Download the most recent document
	 */
	public void downloadMostRecentDocument()
	{
		Document document = this.mostRecentDocument();
		
		if (document != null)
		{
			if (document.state == DocumentStates.New)
			{
				if (!document.requiresAuthorisation() || document.isPurchased())
				{
					document.authoriseAndDownload();
				}
			}
		}
	}
	
	void endNetworkActivity()
	{
		// The count must stay balanced with startNetworkActivity. The indicator hides on the step
		// from 1 to 0 and shows on the step from 0 to 1.
		if (--this.networkActivityCount == 0)
			Application.setNetworkActivityIndicatorVisible(false);
	}
	
	public int maximumDocuments()
	{
		return this.maximumDocuments;
	}
	
	public Document mostRecentDocument()
	{
		Document result = null;
		
		for (Document entry : this.documents)
		{
			// Uses a strict comparison, so among equal issue dates the earliest in list order is
			// returned.
			if (result == null || result.issueDate.before(entry.issueDate))
				result = entry;
		}
		
		return result;
	}
	
	public Document mostRecentDownloadedDocument()
	{
		for (Document entry : this.documents)
		{
			// Returns the first Downloaded document in list order, not the one with the newest
			// issue date.
			if (entry.state == DocumentStates.Downloaded)
				return entry;
		}
		return null;
	}
	
	/**
	 * Returns the active network activity count. The initial value is 0.
	 * It is a count (rather than a toggle) since more than one download may be
	 * active at a time.
	 */
	int networkActivityCount()
	{
		return networkActivityCount;
	}
	
	ArrayList<String> preferredDocumentUuidLoadOrder()
	{
		if (this.preferredDocumentUuidLoadOrder == null)
		{
			// Loaded lazily on first use. The file name is appended with no separator, and
			// setPreferredDocumentUuidLoadOrder must write to the same path.
			this.preferredDocumentUuidLoadOrder = ArrayUtils.withContentsOfFile(this.docDirectory + "KGPreferredDocumentUuidLoadOrder");
		}
		return this.preferredDocumentUuidLoadOrder;
	}
	
	public void removeAllDocuments()
	{
		// Iterate over a copy because removeDocument removes from documents.
		ArrayList<Document> docCopy = new ArrayList<Document>(documents);
		for (Document document : docCopy)
			removeDocument(document);
	}
	
	public void removeDocument(Document document)
	{
		FileManager.removeItemAtPath(document.filePath());
		document.setFilePath(null);
		// The Clearing state is set before the issue is queued. clearOrphanedIssues treats
		// Clearing documents as orphaned.
		document.setState(DocumentStates.Clearing);
		document.setCoverModified(false);
		document.setDirty(false);
	
		this.documents.remove(document);
		this.clearIssue(document.issue());
	}
	
	/**
	 * Removes documents beyond maximumDocuments, starting from the end of the list.
	 */
	void removeOldDocuments()
	{
		if (this.maximumDocuments != 0)
		{
			int n = this.documents.size();
			// Trims from the end of the list until exactly maximumDocuments remain. A limit of 0
			// means no limit.
			while (n > maximumDocuments)
			{
				Document document = documents.get(n-1);
				this.removeDocument(document);
				--n;
			}
		}
	}
	
	/**
	 * Resume downloads for every managed document.
	 */
	public void resumeDownloads()
	{
		Log.log("resuming downloads for %d documents", this.documents.size());

		for (Document document : this.documents)
		{
			document.resumeDownloads();
		}
	}
	
	void setAuthProviders(ArrayList<Authorisation> authProviders)
	{
		this.authProviders = authProviders;
	}
	
	public void setCurrentlyReadingDocument(Document document)
	{
		Document prevDoc = this.currentlyReadingDocument();
		if (document != prevDoc)
		{
			if (prevDoc != null)
				prevDoc.setDataSourceCache(null);
			
			if (document != null)
				document.checkIssueStatus();

			Library.sharedLibrary().setCurrentlyReadingIssue(document != null ? document.issue() : null);
		}
	}
	
	void setDocDirectory(String docDirectory)
	{
		this.docDirectory = docDirectory;
	}
	
	void setDocuments(ArrayList<Document> documents)
	{
		this.documents = documents;
	}
	
	public void setDownloadDelegate(Object delegate)
	{
		this.downloadDelegate = delegate;
		
		// If a hook is missing, its Method stays null and the matching wrapper becomes a no-op
		// that returns its default.
		try { this.willSendRequest = Dispatch.method(this.downloadDelegate.getClass(), "willSendRequest", URLRequest.class, false); }
		catch (NoSuchMethodError e) { this.willSendRequest = null; }
		
		try { this.connectionDidFailWithError = Dispatch.method(this.downloadDelegate.getClass(), "connectionDidFailWithError", AssetURLConnection.class, Exception.class); }
		catch (NoSuchMethodError e) { this.connectionDidFailWithError = null; }
		
		try { this.shouldDisplayError = Dispatch.method(this.downloadDelegate.getClass(), "shouldDisplayError", Exception.class, String.class, String.class); }
		catch (NoSuchMethodError e) { this.shouldDisplayError = null; }
		
		try { this.willScheduleDownloadFromQueue = Dispatch.method(this.downloadDelegate.getClass(), "willScheduleDownloadFromQueue", ArrayList.class); }
		catch (NoSuchMethodError e) { this.willScheduleDownloadFromQueue = null; }
	}
	
	public void setMaximumDocuments(int maximumDocuments)
	{
		if (this.maximumDocuments != maximumDocuments)
		{
			this.maximumDocuments = maximumDocuments;
			this.removeOldDocuments();
		}
	}
	
	void setNetworkActivityCount(int networkActivityCount)
	{
		this.networkActivityCount = networkActivityCount;
	}
	
	void setPreferredDocumentUuidLoadOrder(ArrayList<String> preferredDocumentUuidLoadOrder)
	{
		// Only a different list object is stored and written. Mutating the current list and
		// passing it back does not persist it.
		if (preferredDocumentUuidLoadOrder != this.preferredDocumentUuidLoadOrder)
		{
			this.preferredDocumentUuidLoadOrder = preferredDocumentUuidLoadOrder;
			ArrayUtils.writeToFile(preferredDocumentUuidLoadOrder, this.docDirectory + "KGPreferredDocumentUuidLoadOrder");
		}
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	boolean shouldDisplayError(Exception exception, String title, String message)
	{
		// Without a delegate hook, errors are displayed.
		boolean result = true;
		
		if (this.downloadDelegate != null && this.shouldDisplayError != null)
		{
			result = (Boolean) Dispatch.invokeMethod(this.shouldDisplayError, this.downloadDelegate, exception, title, message);
		}
		
		return result;
	}
	
	boolean connectionDidFailWithError(AssetURLConnection connection, Exception error)
	{
		// Without a delegate hook, failures are reported as not handled.
		boolean result = false;
		
		if (this.downloadDelegate != null && this.connectionDidFailWithError != null)
		{
			result = (Boolean) Dispatch.invokeMethod(this.connectionDidFailWithError, this.downloadDelegate, connection, error);
		}
		
		return result;
	}
	
	void startNetworkActivity()
	{
		if (this.networkActivityCount++ == 0)
			Application.setNetworkActivityIndicatorVisible(true);
	}
	
	public ArrayList<String> supportedTypes()
	{
		return DocumentTypeManager.sharedManager().registeredTypes();
	}
	
	public String userAgent()
	{
		return this.userAgent;
	}
	
	/**
	 * Lets the delegate adjust the download queue just prior to a download being scheduled.
	 * @param downloadQueue cancel or move downloads by manipulating this array.
	 */
	public void willScheduleDownloadFromQueue(ArrayList downloadQueue)
	{
		if (this.downloadDelegate != null && this.willScheduleDownloadFromQueue != null)
		{
			Dispatch.invokeMethod(this.willScheduleDownloadFromQueue, this.downloadDelegate, downloadQueue);
		}
	}
	
	private Method willScheduleDownloadFromQueue;
	
	void willSendRequest(URLRequest request)
	{
		if (this.userAgent != null)
			request.setHTTPHeaderField("User-Agent", this.userAgent);
		
		Dictionary existingHeaders = request.allHTTPHeaderFields();
		// A caller-supplied Accept-Language is kept. The default locale tags are computed once and
		// reused for the rest of the process.
		if (existingHeaders.objectForKey("Accept-Language") == null)
		{
			if (activeLocale == null) 
			{
				activeLocale = LocaleListCompat.create(Locale.getDefault()).toLanguageTags();
			}
			
			request.setHTTPHeaderField("Accept-Language", activeLocale);
		}
		
		// The delegate runs last, so it can override the User-Agent and Accept-Language set above.
		if (this.downloadDelegate != null && this.willSendRequest != null)
		{
			Dispatch.invokeMethod(this.willSendRequest, this.downloadDelegate, request);
		}
	}
}
