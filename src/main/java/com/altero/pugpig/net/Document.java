/*
 * Represents one downloadable issue: its metadata, its download and authorisation progress, and
 * its link to the library issue whose content folder holds the cached files. Fields are loaded
 * from a dictionary file in initDocument, and any setter that changes persisted data marks the
 * object dirty, which queues a single main-queue write back to filePath in synchronize. download()
 * resets failure flags and asks downloadURL to fetch sourceURL. The connection callbacks store
 * results in the cache and pass each finished URL to the source-type delegate, which may request
 * more URLs or queue zip files for unpacking. Unzips run one at a time on an operation queue, and
 * their URLs are kept in a file so they can be restarted after a relaunch.
 * downloadCompleteNotification settles the state only once no assets, operations or pending unzips
 * remain.
 */
package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetDownload;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.AssetURLConnectionDelegate;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.OperationQueue;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The integer state is checked by value throughout: 2 marks a running authorisation, 3 a running
 * download, 4 waiting for unzips, 5 is set after a successful download, 6 is set while content is
 * cleared, and 0 and 1 are the only states from which a download or an authorisation may start.
 */
public class Document implements AssetURLConnectionDelegate, Observable {
    /**
     * Extra request headers from the auth provider; downloadURL copies every key onto each
     * request, but only while requiresAuthorisation is true.
     */
    protected Dictionary authHeaders;
    /**
     * Set to 1 just before credentials are requested and back to 0 at the end of the provider's
     * completion handler.
     */
    protected int authOperationsTaskId;
    protected String authPassword;
    protected String authUserid;

    protected String author;
    /**
     * Created in initIssue under the issue's content folder, so it is null until initIssue has
     * run.
     */
    protected DocumentCache cache;
    protected ArrayList<Dictionary> categories;
    protected URL coverImageURL;

    /**
     * setCoverModified copies each change of this flag into coverShouldRefresh, so setting it true
     * also arms the next refreshCover.
     */
    protected boolean coverModified;
    protected boolean coverShouldRefresh;
    protected DocumentDataSource dataSourceCache;
    /**
     * MD5 of the page URLs of the last data source built; a different value means the page list
     * changed and the rendered page images must be discarded.
     */
    protected byte[] dataSourceHash;
    protected String description;

    protected boolean dirty;
    protected boolean downloadFailed;

    /**
     * Negative codes are recorded where a failure is first noticed: -1 on restore or resume, -2 on
     * a connection error, -3 on an unzip error, -4 when no pages result, -5 on cancel. download()
     * resets it to 0, and only the first cause of a download pass is kept.
     */
    protected int downloadFailureCause;

    /**
     * Created lazily with one concurrent operation, so unzips run strictly one after another.
     */
    protected OperationQueue downloadOperationsQueue;

    /**
     * Switched to 1 when operations are added and back to 0 once the queue reports no operations.
     */
    protected int downloadOperationsTaskId;

    protected float downloadProgress;


    protected boolean draft;
    protected String filePath;
    protected boolean hasAuthorisation;
    protected Issue issue;
    protected Date issueDate;
    /**
     * Seconds since the epoch as a float; 0 means no attempt yet, so the next cover download is
     * not held back by the 30 second limit.
     */
    protected float lastCoverImageDownloadAttempt;
    protected Date lastDownloadedDate;
    protected ArrayList links;
    protected String name;

    /**
     * First connection error of the current pass; its message appears in the alert shown for cause
     * -2, and download() clears it.
     */
    public Exception pendingDownloadError;
    /**
     * Sorted, duplicate-free set of URL strings waiting to be unpacked; every change is mirrored
     * to the file at pendingUnzipPath, and reads and writes are done under the object's lock.
     */
    protected SortedSet<String> pendingUnzipURLs;
    protected boolean previousDownloadFailed;
    protected boolean requiresAuthorisation;
    /**
     * Maps each original request URL string to the response received for it;
     * connectionDidFinishDownloading reads the status code and headers from here and then removes
     * the entry.
     */
    protected Dictionary sourceResponses;
    protected String sourceType;
    /**
     * Looked up from sourceType in setSourceURL; it builds the data source and is told about each
     * finished or partly received URL.
     */
    protected DocumentTypeDelegate sourceTypeDelegate;
    protected URL sourceURL;
    protected int state;
    protected String uniqueName;
    protected Date updatedDate;
    protected String uuid;

    private ObservationManager om = new ObservationManager(this);
    /**
     * Non-null while a synchronize is queued on the main queue; setDirty uses it so that many
     * changes in a row cause a single write.
     */
    private Runnable releaser;
    /**
     * URL strings already requested in the current download pass, so downloadURL refuses to ask
     * for the same URL twice; it is cleared when a pass starts and when it ends.
     */
    protected Set<String> sessionUrls;


    public static final String DocumentErrorDomain = "KGDocumentErrorDomain";

    /**
     * Default upper bound used by coverImage() when it loads the scaled cover bitmap.
     */
    public static Size coverImageSizeLimit = new Size(256, 256);

    public static String DataSourceReadyNotification;
    public static String DownloadDidFailNotification;
    public static String DownloadDidStartNotification;
    public static String DownloadDidSucceedNotification;
    public static String PageUpdateNotification;
    public static String UnpackCompletedNotification;

    static
    {

        DownloadDidStartNotification = "KGDocumentDownloadDidStartNotification";
        DownloadDidFailNotification = "KGDocumentDownloadDidFailNotification";
        DownloadDidSucceedNotification = "KGDocumentDownloadDidSucceedNotification";
        DataSourceReadyNotification = "KGDocumentDataSourceReadyNotification";
        PageUpdateNotification = "KGDocumentPageUpdateNotification";
        UnpackCompletedNotification = "KGDocumentUnpackCompletedNotification";

    };

    /**
     * Returns false for "state" and "coverImage" because setState and refreshCover send those
     * changes themselves with willChangeValueForKey and didChangeValueForKey.
     */
    public static boolean automaticallyNotifiesObserversForKey(String key) {
        return !key.equals("state") && !key.equals("coverImage");
    }

    /**
     * Leaves every field at its default value; there is no issue, cache, response map or URL set
     * until something sets them.
     */
    protected Document()
    {
    }

    /**
     * If the file is missing or lacks a uuid or issue date, initDocument returns false and the
     * object stays uninitialised, which isValid reports as false.
     */
    Document(String path)
    {
        if (initDocument(Dictionary.withContentsOfFile(path), path))
            setDirty(false); // when loading from file, document is in sync
    }

    /**
     * Starts a document with no file path, so synchronize does nothing until setFilePath gives it
     * one.
     */
    Document(String uuid, Date issueDate)
    {
        Dictionary dic = new Dictionary();
        dic.setObject(uuid, "KGDocumentUuid");
        dic.setObject(issueDate, "KGDocumentIssueDate");
        if (initDocument(dic, null))
            setDirty(true); // when creating from scratch, document needs to be saved
    }

    /**
     * Concatenates the UTF-8 bytes of every page URL in page order and hashes the result, so
     * reordering, adding or removing pages gives a different hash; for example pages "a" and "b"
     * hash the bytes of "ab".
     */
    static byte[] hashFromDataSource(DocumentDataSource dds)
    {
        int numPages = dds.numberOfPages();
        ByteArrayOutputStream st = new ByteArrayOutputStream();
        for (int i=0; i<numPages; i++)
        {
            byte[] pathData = StringUtils.stringDataUsingEncoding(dds.urlForPageNumber(i).toString(), "UTF-8");
            try
            {
                st.write(pathData);
            }
            catch (IOException e) {}	// writing to a ByteArrayOutputStream does not actually fail
        }
        return DataUtils.MD5Digest(st.toByteArray());
    }

    /**
     * Order matters here: uuid and issueDate must be set before initIssue, and initIssue must run
     * before checkCacheStatus and restartPendingUnzips, which use the cache and the configuration
     * path. Returns false, leaving only the fields set so far, when the dictionary is null or
     * lacks a uuid or issue date.
     */
    private boolean initDocument(Dictionary dic, String path)
    {
        if (dic != null)
        {
            setUuid((String) dic.objectForKey("KGDocumentUuid"));
            setUniqueName(uniqueNameFromString(uuid));
            setIssueDate((java.util.Date) dic.objectForKey("KGDocumentIssueDate"));
        }

        if ((dic == null) || (uuid == null) || (issueDate == null))
            return false;

        initIssue();

        // A non-null updated date forces coverModified to true inside setUpdatedDate; the stored
        // flag is applied later, on the setCoverModified line, so the saved value wins. The state
        // is still 0 at this point, so the 5 to 1 step in setUpdatedDate does not fire.
        setUpdatedDate((java.util.Date) dic.objectForKey("KGDocumentUpdatedDate"));
        setLastDownloadedDate((java.util.Date) dic.objectForKey("KGDocumentLastDownloadedDate"));
        setName((String) dic.objectForKey("KGDocumentName"));
        setDescription((String) dic.objectForKey("KGDocumentDescription"));
        setAuthor((String) dic.objectForKey("KGDocumentAuthor"));
        setCategories((ArrayList) dic.objectForKey("KGDocumentCategories"));
        setLinks((ArrayList) dic.objectForKey("KGDocumentLinks"));
        setCoverImageURL(dic.URLStringForKey("KGDocumentCoverImageURL"));
        setDraft(dic.boolForKey("KGDocumentDraft"));
        setDownloadProgress(dic.floatForKey("KGDocumentDownloadProgress"));
        // The state is still 0 and sourceURL is still null, so none of the early returns in
        // setSourceURL apply and the source-type delegate is always chosen here.
        setSourceURL(dic.URLStringForKey("KGDocumentSourceURL"),
                (String) dic.objectForKey("KGDocumentSourceType"),
                dic.boolForKey("KGDocumentRequiresAuthorisation"));
        setAuthUserid((String) dic.objectForKey("KGDocumentAuthUserid"));
        setAuthPassword((String) dic.objectForKey("KGDocumentAuthPassword"));
        setAuthHeaders((Dictionary) dic.objectForKey("KGDocumentAuthHeaders"));
        // Authorisation counts as present when both user id and password are stored, or when any
        // auth headers are stored.
        setHasAuthorisation((authUserid != null && authPassword != null) || authHeaders != null);
        setCoverModified(dic.boolForKey("KGDocumentCoverModified"));
        setDataSourceHash((byte[]) dic.objectForKey("KGDocumentDataSourceHash"));
        setDownloadFailed(dic.boolForKey("KGDocumentDownloadFailed"));
        setPreviousDownloadFailed(dic.boolForKey("KGDocumentPreviousDownloadFailed"));
        // The saved state goes through setState, so a stored 3 also starts network activity like a
        // live download would.
        setState(dic.integerForKey("KGDocumentState"));
        setDownloadFailureCause(dic.integerForKey("KGDocumentFailureCause"));
        setFilePath(path);
        setDirty(false); // values just loaded do not need to be saved again

        if (state == 2)
        {
            // An authorisation was in progress when the document was last saved; it cannot be resumed,
            // so move the document back to state 0 so that it is available for another attempt.
            setState(0);
            if (!downloadFailed)
            {
                setDownloadFailed(true);
                setDownloadFailureCause(-1);
            }
        }

        // If the manager is still clearing this issue, the saved state is overridden with 6.
        if (DocumentManager.sharedManager().clearingIssue(issue))
            setState(6);

        checkCacheStatus();	// will indicate that re-download should happen if cache is empty

        // The pending list is reloaded before the state-4 check below so that check sees what is
        // still waiting on disk.
        restartPendingUnzips();

        if (state == 4)
        {
            // We were in the process of unzipping when the app closed down, but there are no unzipping operations
            // to work with any more, so a client doesn't expect this state
            if (pendingUnzipURLs == null || pendingUnzipURLs.size() == 0)
            {
                setState(0);
                if (!downloadFailed)
                {
                    setDownloadFailed(true);
                    setDownloadFailureCause(-1);
                }
            }
        }

        // Responses and session URLs are never saved, so each load starts with both empty.
        setSourceResponses(new Dictionary());
        sessionUrls = new HashSet<String>();

        return true;
    }

    /**
     * Posts on the main queue because unzip operations run on the operation queue; the info
     * dictionary carries the URL and whether the unpack succeeded.
     */
    private void notifyUnzipComplete(final URL url, final boolean completed)
    {
        final Dictionary info = new Dictionary();
        info.setBool(completed, "completed");
        info.setURLString(url, "url");

        final Document doc = this;
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.postNotification(UnpackCompletedNotification, doc, info);
            }
        });
    }

    private String pendingUnzipPath()
    {
        return StringUtils.stringByAppendingPathComponent(configurationPath(), "KGPendingUnzips");
    }

    /**
     * On first use the queue is created and this object watches its "operationCount", which brings
     * each change to checkIfDownloadOperationsQueueIsEmpty on the main thread.
     */
    private void queueNamedDownloadOperation(String name, Runnable op)
    {
        if (downloadOperationsQueue == null)
        {
            setDownloadOperationsTaskId(0);
            setDownloadOperationsQueue(new OperationQueue());
            downloadOperationsQueue.setMaxConcurrentOperationCount(1);
            downloadOperationsQueue.addObserver(this, "operationCount", 0, null);
        }
        // Mark the queue as active once operations are being added to it
        if (downloadOperationsTaskId == 0)
            setDownloadOperationsTaskId(1);

        downloadOperationsQueue.addNamedOperation(name, op);
    }

    /**
     * A successful unzip keeps a zero-length entry in the cache so the URL still counts as
     * downloaded. A failed one records cause -3, unless a cause is already set, and drops the zip.
     * Either way, the URL then leaves the pending set and the file is rewritten under the lock so
     * set and file stay equal.
     */
    private void queueUnzipOperationForURL(final URL url)
    {
        final Runnable op = new Runnable() {
            @Override
            public void run() {
                if (cache.unzipURL(url, Document.this))
                {
                    // Replace zip file data with empty data to free up space without forcing re-download
                    cache.setData(new byte[0], url);
                    notifyUnzipComplete(url, true);
                }
                else
                {
                    notifyUnzipComplete(url, false);
                    if (!downloadFailed)
                    {
                        setDownloadFailed(true);
                        setDownloadFailureCause(-3);
                    }
                    cache.removeURL(url);	// unable to unzip; discard the zip
                }

                synchronized (Document.this)
                {
                    String urlString = url.toString();
                    pendingUnzipURLs.remove(urlString);
                    ArrayUtils.writeToFile(new ArrayList<String>(pendingUnzipURLs), pendingUnzipPath());
                }
            }
        };
        // The operation is named from the uuid and the URL.
        queueNamedDownloadOperation("Document " + uuid + " d/l: " + url.toString(), op);
    }

    /**
     * Queues an unzip for each pending URL string unless that exact string is among the current
     * operation names. Runs under the object's lock, the same lock the unzip operations take when
     * they remove their URL.
     */
    private void reschedulePendingUnzips()
    {
        synchronized (this)
        {
            if (pendingUnzipURLs != null)
            {
                Set<String> zipsBeingDownloaded = new HashSet<String>();
                if (downloadOperationsQueue != null)
                    zipsBeingDownloaded.addAll(downloadOperationsQueue.operationNames);

                Iterator i = pendingUnzipURLs.iterator();
                while (i.hasNext())
                {
                    String urlString = (String) i.next();
                    // avoid queueing up the same operation twice, by ensuring that we don't reschedule any zips for
                    // which an operation already exists (due to be executed; will be executed; or is executing)
                    if (zipsBeingDownloaded.contains(urlString))
                    {
                        Log.log("NOT rescheduling in-operation zip %s", urlString);
                    }
                    else
                    {
                        Log.log("rescheduling pending zip %s", urlString);
                        URL url = URLUtils.URLWithString(urlString);
                        queueUnzipOperationForURL(url);
                    }
                }
            }
        }
    }

    /**
     * A missing file yields an empty set; loading into a TreeSet also sorts the strings and drops
     * duplicates from the file.
     */
    private void restartPendingUnzips()
    {
        ArrayList pendingUnzips = ArrayUtils.withContentsOfFile(pendingUnzipPath());
        pendingUnzipURLs = pendingUnzips != null ? new TreeSet<String>(pendingUnzips) : new TreeSet<String>();
        if (pendingUnzipURLs.size() > 0)
            Log.log("restarting %d pending zip(s) for %s", pendingUnzipURLs.size(), uuid);
        reschedulePendingUnzips();
    }

    /**
     * Derived only from the given string by MD5, so the same uuid always gives the same unique
     * name.
     */
    static String uniqueNameFromString(String name) {
        return StringUtils.MD5DigestString(name);
    }

    public void addObserver(Object observer, String keyPath, int options, Object ctx)
    {
        om.addObserver(observer, keyPath, options, ctx);
    }

    Dictionary authHeaders()
    {
        return authHeaders;
    }

    int authOperationsTaskId()
    {
        return authOperationsTaskId;
    }

    String authPassword()
    {
        return authPassword;
    }

    String authUserid()
    {
        return authUserid;
    }

    public String author()
    {
        return author;
    }

    public void authorise()
    {
        authoriseWithClass(null);
    }

    public void authoriseAndDownload()
    {
        authoriseAndDownloadWithClass(null);
    }

    /**
     * Downloads only if the completion reports true; a refusal or failed authorisation ends
     * silently with nothing downloaded.
     */
    public void authoriseAndDownloadWithClass(Class authClass)
    {
        authoriseWithClass(authClass, new RunnableWith<Boolean>() {
            public void run(Boolean authorised) {
                if (authorised)
                    download();
            }
        });
    }

    public void authoriseWithClass(Class authClass)
    {
        authoriseWithClass(authClass, null);
    }

    /**
     * Checks run in order: a state other than 0 or 1 reports false; no authorisation needed, or
     * already held, reports true; no providers or no network reports false, and the network check
     * also shows an alert. Only past these checks does the state become 2 until the provider
     * answers.
     */
    void authoriseWithClass(Class authClass, final RunnableWith<Boolean> completion)
    {
        ArrayList<Authorisation> authProviders = DocumentManager.sharedManager().authProviders();
        final int savedState;
        if (state != 0 && state != 1)
        {
            if (completion != null)
                completion.run(false);
            return;
        }
        if (!requiresAuthorisation || hasAuthorisation)
        {
            if (completion != null)
                completion.run(true);
            return;
        }
        if (authProviders.size() == 0 || isNetworkReachable() == false)
        {
            if (completion != null)
                completion.run(false);
            return;
        }

        savedState = state;
        setState(2);

        // Provider choice starts at the first one. A provider whose class fits authClass replaces
        // the choice, and the loop goes on, so the last fitting one wins. Any provider that has
        // already purchased the product wins at once. Example: providers A, B, C with authClass
        // fitting B and C holding the purchase picks C; with no purchase it picks B.
        Authorisation provider = authProviders.get(0);
        for (int index = 0; index < authProviders.size(); index++)
        {
            Authorisation candidate = authProviders.get(index);
            if (authClass != null && authClass.isAssignableFrom(candidate.getClass()))
                provider = candidate;
            // prefer to show an already-purchased document
            if (candidate.hasPurchasedProductIdentifier(productIdForAuthoriser(candidate)))
            {
                provider = candidate;
                break;
            }
        }
        setAuthOperationsTaskId(1);
        provider.requestCredentialsForProductIdentifier(productIdForAuthoriser(provider),
                new AuthCompletionHandler()
                {
                    @Override
                    public void run(String productID, String userID, String password,
                                    Dictionary authorisationHeaders, AuthError error)
                    {
                        // The state saved before authorisation is restored first, so whatever the
                        // outcome the document is back in 0 or 1.
                        Document.this.setState(savedState);
                        if (error != null)
                        {
                            AuthHelper.displayAuthError(error);
                            if (completion != null)
                                completion.run(false);
                        }
                        else
                        {
                            Document.this.setAuthUserid(userID);
                            Document.this.setAuthPassword(password);
                            Document.this.setAuthHeaders(authorisationHeaders);
                            // The completion gets the recomputed flag, so a provider that answers
                            // without error but with no credentials still reports false.
                            Document.this.setHasAuthorisation((userID != null && password != null) ||
                                    authorisationHeaders != null);
                            if (completion != null)
                                completion.run(hasAuthorisation);
                        }
                        Document.this.setAuthOperationsTaskId(0);
                    }
                });
    }

    public DocumentCache cache()
    {
        return cache;
    }

    /**
     * Only acts while state is 3. It records cause -5 unless a failure is already noted, stops the
     * issue's asset downloads, forgets pending unzips on disk and in memory, and cancels queued
     * operations. With downloadFailed now true, downloadCompleteNotification takes the failure
     * branch once nothing remains queued.
     */
    public void cancelDownload()
    {
        if (state != 3)
            return;
        if (!downloadFailed)
        {
            setDownloadFailed(true);
            setDownloadFailureCause(-5);
        }
        issue.cancelDownloads();
        synchronized(this)
        {
            if (pendingUnzipURLs != null)
            {
                pendingUnzipURLs.clear();
                FileManager.removeItemAtPath(pendingUnzipPath());
            }
        }
        if (downloadOperationsQueue != null)
            downloadOperationsQueue.cancelAllOperations();
        // Must call explicitly rather than rely on the operation queue emptying
        downloadCompleteNotification();
    }

    public ArrayList<Dictionary> categories()
    {
        return categories;
    }

    /**
     * Collects the "term" of each category whose "scheme" matches, in list order; returns null
     * rather than an empty list when nothing matches. Every category dictionary is expected to
     * have a "scheme" string.
     */
    public ArrayList categoriesWithScheme(String scheme)
    {
        if (categories == null)
            return null;
        ArrayList<Object> result = null;
        for (int index = 0; index < categories.size(); index++)
        {
            Dictionary cat = categories.get(index);
            if (((String) cat.objectForKey("scheme")).equals(scheme))
            {
                if (result == null)
                    result = new ArrayList<Object>(8);
                result.add(cat.objectForKey("term"));
            }
        }
        return result;
    }

    /**
     * Returns the term of the first matching category only, or null when there are no categories
     * or no match.
     */
    public String categoryWithScheme(String scheme)
    {
        if (categories == null)
            return null;
        for (int index = 0; index < categories.size(); index++)
        {
            Dictionary cat = categories.get(index);
            if (((String) cat.objectForKey("scheme")).equals(scheme))
                return (String) cat.objectForKey("term");
        }
        return null;
    }

    public void checkCacheStatus()
    {
        // Document must be initialised before calling this method
        if (cache.isEmpty() && (state == 5 || state == 1))
        {
            // document claims to have content, but cache is empty
            setState(0);
            setCoverModified(true);
        }
    }

    // Called when the operation count of the download operations queue changes
    void checkIfDownloadOperationsQueueIsEmpty()
    {
        if (downloadOperationsQueue == null || downloadOperationsQueue.operationCount() == 0)
        {
            if (state == 4)
                downloadCompleteNotification();
            if (downloadOperationsTaskId != 0)
                setDownloadOperationsTaskId(0);
        }
    }

    /**
     * Compares by identity; if the library now holds a different issue object, or none, initIssue
     * rebinds the issue and builds a new cache.
     */
    void checkIssueStatus()
    {
        // Ensure that we have the library's current issue for this document
        if (Library.sharedLibrary().issueWithName(uuid) != issue)
            initIssue();
    }

    /**
     * State 6 is set first so that dataSource and resumeDownloads leave the document alone while
     * the manager clears the issue. The download attempt time is reset, so the next cover request
     * may fetch again straight away.
     */
    public void clearContent()
    {
        setState(6);
        DocumentManager.sharedManager().clearIssue(issue);
        setDataSourceCache(null);
        setDataSourceHash(null);
        setLastCoverImageDownloadAttempt(0.0f);
        setDownloadProgress(0.0f);
        setLastDownloadedDate(null);
    }

    public void clearRenderState()
    {
        // Each call builds a new disk store over the issue's ImageStore folder, so no store object
        // is kept between calls.
        imageStore().removeAllImages();
    }

    public String configurationPath()
    {
        // Returns the Configuration folder inside the issue content, which holds the pending unzip
        // list; initIssue creates it.
        return URLUtils.URLByAppendingPathComponent(issue.contentURL(), "Configuration").getPath();
    }

    /**
     * The manager gets the first say: if it handles the error, no failure is recorded. Otherwise
     * only the first cause and error of the pass are kept. The URL is then removed from the
     * response map and from sessionUrls, so the same pass may request it again.
     */
    public void connectionDidFailWithError(AssetURLConnection connection, Exception error)
    {
        URL url = connection.newsstandAssetDownload().URLRequest().URL();
        Log.log("Document:%s connectionDidFailWithError:%s (%s)",
                uuid, url.toExternalForm(), (error != null ? error : "unknown"));
        if (!DocumentManager.sharedManager().connectionDidFailWithError(connection, error))
        {
            if (!downloadFailed)
            {
                setDownloadFailed(true);
                setDownloadFailureCause(-2);
            }
            if (pendingDownloadError == null)
                pendingDownloadError = error;
        }
        String originalUrlString = connection.originalRequest().URL().toString();
        sourceResponses.removeObjectForKey(originalUrlString);
        sessionUrls.remove(originalUrlString);
    }

    /**
     * Local file URLs have no response and are treated as status 200. Example: 404 gives 404 / 100
     * = 4, so an HTTP error is made and the download fails. 304, or any 2xx with a zero-length
     * file, only refreshes the cached date and headers. The delegate's answer decides whether the
     * URL counts as finished.
     */
    public void connectionDidFinishDownloading(AssetURLConnection connection, URL fileURL)
    {
        String originalUrlString = connection.originalRequest().URL().toString();
        boolean local = originalUrlString.startsWith("file://");
        URLResponse response = local ? null : (URLResponse) sourceResponses.objectForKey(originalUrlString);
        int statusCode = response != null ? response.statusCode() : 200;
        Dictionary headerFields = response != null ? response.allHeaderFields() : null;

        String fileURLPath = fileURL.getPath();

        AssetDownload download = connection.newsstandAssetDownload();
        URL url = download.URLRequest().URL();
        Dictionary userInfo = download.userInfo();
        boolean finished = false;
        DomainError error = null;

        if ((statusCode / 100 != 2) && statusCode != 304)
        {
            error = new DomainError("HTTP", statusCode);
        }
        else
        {
            // Successful (2xx) or 304 response
            boolean isModified = statusCode != 304 && FileManager.fileSize(fileURLPath) > 0;
            if (isModified)
            {
                // If copying the file into the cache fails, finished stays false and the headers
                // are left as they were.
                finished = cache.setDataFromFile(fileURLPath, url);
                if (finished)
                    cache.setHeaderFields(headerFields, url);
                // on failure to write the data, fall through causing the document to fail download
            }
            else
            {
                // Either no data was received or a 304 Not Modified indicates that the cached data is still fresh;
                // update the last modified date to make this data non-stale
                cache.setLastModifiedDate(new Date(), url);
                cache.setHeaderFields(headerFields, url);
                finished = true;
            }
            // The temporary download file is deleted on both the modified and unmodified paths.
            FileManager.removeItemAtURL(fileURL);

            if (finished)
            {
                // The source URL and all other asset URLs go to different delegate methods; each
                // may queue further URLs or unzips.
                if (URLUtils.URLIsEqualToURL(url, sourceURL))
                    finished = sourceTypeDelegate.documentDidFinishDownloadingSourceURL(this, url, response, userInfo);
                else
                    finished = sourceTypeDelegate.documentDidFinishDownloadingAssetURL(this, url, response, userInfo);
            }
            Log.log("Document:%s connectionDidFinishDownloading(%d):%s", uuid, statusCode, url.toExternalForm());
        }

        sourceResponses.removeObjectForKey(originalUrlString);
        // For a 2xx that did not finish, error is null here, and the failure handler logs
        // "unknown".
        if (!finished)
            connectionDidFailWithError(connection, error);
    }

    public void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response)
    {
        // Only URLResponse instances are kept, keyed by the original request URL so the finish
        // callback can find them.
        if (URLResponse.class.isAssignableFrom(response.getClass()))
            sourceResponses.setObject(response, connection.originalRequest().URL().toString());
    }

    /**
     * Resumed downloads need no handling here; progress keeps coming through
     * connectionDidWriteData.
     */
    public void connectionDidResumeDownloading(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes)
    {
    }

    public void connectionDidWriteData(AssetURLConnection connection, long bytesWritten, long totalBytesExpected)
    {
        // Progress is only reported when the total size is known; for example, 250 of 1000 bytes
        // passes 0.25 to the delegate.
        if (totalBytesExpected > 0)
        {
            AssetDownload download = connection.newsstandAssetDownload();
            URL url = download.URLRequest().URL();
            Dictionary userInfo = download.userInfo();
            sourceTypeDelegate.documentDidReceivePartOfURL(this, url, userInfo, (float) bytesWritten / (float) totalBytesExpected);
        }
    }

    public Bitmap coverImage()
    {
        return coverImage(coverImageSizeLimit);
    }

    /**
     * Loads the cached cover scaled within maxSize. On a miss it returns null at once and starts
     * downloadCoverImage on the main thread, directly or by posting there; observers of
     * "coverImage" hear when the file arrives.
     */
    public Bitmap coverImage(Size maxSize)
    {
        URL url = coverImageURL();
        if (url == null)
            return null;
        String filePath = cache.filePathForURL(url);
        Bitmap image = BitmapUtils.loadScaledBitmap(filePath, maxSize);
        if (image != null)
            return image;
        else if (Looper.myLooper() == Looper.getMainLooper())
            downloadCoverImage();
        else
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    downloadCoverImage();
                }
            });
        return null;
    }

    /**
     * Synchronized together with setCoverImageURL so a reader on another thread sees a whole URL.
     */
    public synchronized URL coverImageURL()
    {
        return coverImageURL;
    }

    boolean coverShouldRefresh()
    {
        return coverShouldRefresh;
    }

    public DocumentDataSource dataSource()
    {
        // Avoid creating data source for new or clearing documents
        if (dataSourceCache == null && (state != 6 && state != 0))
        {
            DocumentDataSource ds = sourceTypeDelegate.dataSourceForDocument(this);
            if ((ds != null) && (ds.numberOfPages() != 0))
            {
                setDataSourceCache(ds);
                byte[] newHash = hashFromDataSource(dataSourceCache);
                if (!Arrays.equals(newHash, dataSourceHash))
                {
                    clearRenderState();
                    setDataSourceHash(newHash);
                    setDirty(true);	// we want to save the new hash...
                }
            }
        }
        return dataSourceCache;
    }

    DocumentDataSource dataSourceCache()
    {
        return dataSourceCache;
    }

    byte[] dataSourceHash()
    {
        return dataSourceHash;
    }

    public String description()
    {
        return description;
    }

    public void didChangeValueForKey(String key)
    {
        om.didChangeValueForKey(key);
    }

    /**
     * Code -9 gets the no-connection text, code -2 includes the stored connection error when there
     * is one, and every other code gets the generic download text. The error passed to the manager
     * always has code 0 and carries the uuid, and the manager decides whether the alert is shown.
     */
    void displayErrorWithCode(int code)
    {
        String title, message;

        Dictionary errorDict = new Dictionary();
        errorDict.setObject(uuid(), "KGDocumentUUID");

        switch (code)
        {
            case -9:
                title = StringUtils.getLocalizedString("pugpig_title_download_failed_network", "No internet connection.");
                message = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network.");
                break;
            case -2:
                title = StringUtils.getLocalizedString("pugpig_title_download_failed", "Download did not complete");
                if (pendingDownloadError != null)
                {
                    message = String.format(StringUtils.getLocalizedString("pugpig_error_download_error_detailed", "There was an error while downloading: %s"), pendingDownloadError.getLocalizedMessage());
                    errorDict.setObject(pendingDownloadError, "originalError");
                }
                else
                {
                    message = StringUtils.getLocalizedString("pugpig_error_download_error", "There was an error while downloading.");
                }
                break;

            default:
                title = StringUtils.getLocalizedString("pugpig_title_download_failed", "Download did not complete");
                message = StringUtils.getLocalizedString("pugpig_error_download_error", "There was an error while downloading.");
        }

        DomainError error = new DomainError(DocumentErrorDomain, 0, errorDict);

        if (DocumentManager.sharedManager().shouldDisplayError(error, title, message))
        {
            AlertView av = new AlertView(title, message, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"));
            av.show();
        }

    }

    /**
     * Refuses unless state is 0 or 1, any needed authorisation is held, and a non-file source is
     * reachable. Failure flags must be cleared before downloadURL, which refuses to start while
     * downloadFailed is true. The start notification is posted even when downloadURL returns
     * false, for example when the source was served from the cache.
     */
    public boolean download()
    {
        if (state != 0 && state != 1)
            return false;
        if (requiresAuthorisation && !hasAuthorisation)
            return false;
        if (!URLUtils.isFileURL(sourceURL))
        {
            if (!isNetworkReachable())
                return false;
        }

        coverImage(); // triggers a cover image download if the cover is missing
        // The failure flag of the last pass is saved before being reset, so observers can still
        // tell a retry from a first attempt.
        setPreviousDownloadFailed(downloadFailed);
        setDownloadFailed(false);
        setDownloadFailureCause(0);
        pendingDownloadError = null;

        setDownloadProgress(0);
        // The delegate is reset before any URL is requested, so it starts the pass with no
        // leftovers.
        sourceTypeDelegate.documentReset(this);

        sourceResponses.removeAllObjects();
        sessionUrls.clear();

        synchronized(this)
        {
            if (pendingUnzipURLs != null)
            {
                pendingUnzipURLs.clear();
                FileManager.removeItemAtPath(pendingUnzipPath());
            }
        }

        boolean result = downloadURL(sourceURL);
        NotificationCenter.postNotification(DownloadDidStartNotification, this);
        return result;
    }

    /**
     * Acts only in states 3 and 4. While operations or pending unzips remain it parks the document
     * in state 4 and returns; the queue observer calls back here once the queue empties. Only then
     * is success or failure decided, from downloadFailed and from whether the delegate can build a
     * data source with pages.
     */
    void downloadCompleteNotification()
    {
        if (state != 3 && state != 4)
            return;

        if (downloadOperationsQueue != null && downloadOperationsQueue.operationCount()!= 0)
        {
            setState(4);
            return;
        }

        // Also wait for any pending unzips
        if (pendingUnzipURLs != null && pendingUnzipURLs.size() != 0)
        {
            setState(4);
            // Pending unzips with no live operation, for example after a cancelled queue, are
            // queued again so the wait can end.
            reschedulePendingUnzips();
            return;
        }

        // discard the cached data source so that it is regenerated from the downloaded content, unless the
        // download failed or the document is currently being read
        if (!downloadFailed && DocumentManager.sharedManager().currentlyReadingDocument() != this)
            setDataSourceCache(null);

        sourceResponses.removeAllObjects();
        sessionUrls.clear();

        DocumentDataSource ds = sourceTypeDelegate.dataSourceForDocument(this);
        // A data source with no pages counts as failure with cause -4. The alert uses whichever
        // cause was recorded first in the pass.
        if (downloadFailed || ds == null || ds.numberOfPages() == 0)
        {
            if (!downloadFailed)
            {
                setDownloadFailed(true);
                setDownloadFailureCause(-4);
            }
            setLastDownloadedDate(null);
            setState(0);
            NotificationCenter.postNotification(DownloadDidFailNotification, this);
            displayErrorWithCode(downloadFailureCause);
        }
        else
        {
            setLastDownloadedDate(new java.util.Date());
            setState(5);
            NotificationCenter.postNotification(DownloadDidSucceedNotification, this);
        }
    }

    /**
     * When coverShouldRefresh equals coverModified, the flag is forced to true, which arms a
     * refresh; when they differ, a refresh has already started and is left alone. Example: last
     * attempt at 1000 s and now 1020 s gives 20, not over 30, so nothing is fetched.
     */
    void downloadCoverImage()
    {
        if (coverShouldRefresh == coverModified)
            setCoverModified(true);
        float now = new java.util.Date().getTime() / 1000.0f;
        // Do not retry the cover download more often than every 30 seconds
        if (now - lastCoverImageDownloadAttempt > 30.0f)
        {
            setLastCoverImageDownloadAttempt(now);
            refreshCover();
        }
    }

    public boolean downloadFailed()
    {
        return downloadFailed;
    }

    public int downloadFailureCause()
    {
        return downloadFailureCause;
    }

    OperationQueue downloadOperationsQueue()
    {
        return downloadOperationsQueue;
    }

    int downloadOperationsTaskId()
    {
        return downloadOperationsTaskId;
    }

    public float downloadProgress()
    {
        return downloadProgress;
    }

    public boolean downloadURL(URL url)
    {
        return downloadURL(url, null);
    }

    /**
     * Refuses a null URL, any request after a failure, a URL already asked for in this pass, and a
     * URL the issue is already downloading. A URL still fresh in the cache is handed to the
     * delegate at once and returns false, and only the source URL then checks whether the pass is
     * complete.
     */
    public boolean downloadURL(URL url, Dictionary userInfo)
    {
        if (url == null || downloadFailed)
            return false;
        String urlStr = url.toString();
        if (sessionUrls.contains(urlStr))
            return false;
        // The URL is recorded before the issue check, so a URL refused because the issue is
        // already fetching it is not tried again in this pass.
        sessionUrls.add(urlStr);

        checkIssueStatus();
        if (issue.isDownloadingURL(url))
            return false;	// already in progress

        setState(3);
        if (DocumentManager.useCacheAge() && !cache.isURLStale(url))
        {
            // The cached data is still fresh, so treat the URL as downloaded without a request
            Log.log("Document:%s downloadURL:%s served from cache", uuid, url.toExternalForm());
            if (URLUtils.URLIsEqualToURL(url, sourceURL))
            {
                sourceTypeDelegate.documentDidFinishDownloadingSourceURL(this, url, null, userInfo);
                if (numberOfDownloadingAssets() == 0)
                    downloadCompleteNotification();
            }
            else
            {
                sourceTypeDelegate.documentDidFinishDownloadingAssetURL(this, url, null, userInfo);
            }
            return false;
        }

        Log.log("Document:%s downloadURL:%s", uuid, url.toExternalForm());
        URLRequest request = new URLRequest(url);
        // The cache supplies its own headers first; the auth headers set afterwards replace any
        // field with the same name.
        request.setAllHTTPHeaderFields(cache.requestHeadersForURL(url));
        if (requiresAuthorisation)
        {
            // Basic auth encodes "user:password" as UTF-8 and then Base64 with NO_WRAP, so the
            // header value stays on one line.
            if (authUserid != null && authPassword != null)
                request.setHTTPHeaderField("Authorization",
                        String.format("Basic %s", Base64.encodeToString(
                                StringUtils.stringDataUsingEncoding(
                                        String.format("%s:%s", authUserid, authPassword), "UTF-8"),
                                Base64.NO_WRAP)));
            if (authHeaders != null)
                for (String field : authHeaders.allKeys())
                    request.setHTTPHeaderField(field, authHeaders.stringForKey(field));
        }
        DocumentManager.sharedManager().willSendRequest(request);
        AssetDownload download = issue.addAssetWithRequest(request);
        if (userInfo != null)
            download.setUserInfo(userInfo);
        // This object becomes the connection delegate, so every callback for the asset comes back
        // to the methods above.
        download.downloadWithDelegate(this);
        return true;
    }

    String filePath()
    {
        return filePath;
    }

    public boolean hasAuthorisation()
    {
        return hasAuthorisation;
    }

    public boolean hasDataSource()
    {
        // True only if a file exists in the cache for sourceURL; it does not check that the file
        // parses.
        return FileManager.fileExistsAtPath(cache.filePathForURL(sourceURL));
    }

    public DocumentImageStore imageStore()
    {
        URL imageStoreURL = URLUtils.URLByAppendingPathComponent(issue.contentURL(), "ImageStore");
        return new DiskImageStore(imageStoreURL.getPath());
    }

    /**
     * Reuses the library's issue for the uuid or adds one, then builds the cache from the
     * manager's cache class under the issue content path. The Configuration folder is created here
     * because the pending unzip file is written inside it.
     */
    void initIssue()
    {
        Library lib = Library.sharedLibrary();
        setIssue(lib.issueWithName(uuid));
        if (issue == null)
            setIssue(lib.addIssueWithName(uuid, issueDate));
        String cachePath = issue.contentURL().getPath();
        setCache(DocumentCache.newInstance(DocumentManager.cacheClass(), cachePath));
        // Create Configuration subdirectory, which holds the list of pending unzips
        FileManager.createDirectoryAtPath(this.configurationPath(), true);
    }

    boolean isCoverModified()
    {
        return coverModified;
    }

    boolean isDirty() {
        return dirty;
    }

    public boolean isDraft()
    {
        return draft;
    }

    /**
     * Shows the no-connection alert as a side effect each time the network is unreachable.
     */
    boolean isNetworkReachable()
    {
        if (NetworkReachability.isNetworkReachable())
            return true;
        displayErrorWithCode(-9);
        return false;
    }

    /**
     * Always false for documents that need no authorisation; otherwise true when credentials are
     * held or any provider reports the product as bought.
     */
    public boolean isPurchased()
    {
        if (requiresAuthorisation)
        {
            if (hasAuthorisation)
                return true;
            ArrayList<Authorisation> providers = DocumentManager.sharedManager().authProviders();
            for (int index = 0; index < providers.size(); index++)
            {
                Authorisation provider = providers.get(index);
                if (provider.hasPurchasedProductIdentifier(productIdForAuthoriser(provider)))
                    return true;
            }
        }
        return false;
    }

    boolean isValid()
    {
        return uuid != null && issueDate != null;
    }

    Issue issue()
    {
        return issue;
    }

    public Date issueDate()
    {
        return issueDate;
    }

    float lastCoverImageDownloadAttempt()
    {
        return lastCoverImageDownloadAttempt;
    }

    public Date lastDownloadedDate()
    {
        return lastDownloadedDate;
    }

    public ArrayList links()
    {
        return links;
    }

    public String name()
    {
        return name;
    }

    public int numberOfDownloadingAssets () {
        return issue.downloadingAssets().size();
    }

    /**
     * Registered only for the queue's "operationCount", so the key path is ignored and the check
     * always moves to the main thread.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary dict, Object ctx)
    {
        Dispatch.performSelectorOnMainThread(this, "checkIfDownloadOperationsQueueIsEmpty", null);
    }

    public boolean previousDownloadFailed()
    {
        return previousDownloadFailed;
    }

    /**
     * The provider's key names a category scheme whose term is the product id; without such a key
     * or category the uuid is used, so every document still has an id.
     */
    public String productIdForAuthoriser(Authorisation authorisation)
    {
        String category = authorisation.key();
        if (category != null)
        {
            String productID = categoryWithScheme(category);
            if (productID != null)
                return productID;
        }
        return uuid;
    }

    /**
     * Expects pendingUnzipURLs to be set, which initDocument does. A URL already pending is
     * ignored. The set and file are updated under the lock, but the operation is queued after the
     * lock is released.
     */
    public void queueUnzipURL(URL url)
    {
        boolean queue;

        String pendingURLString = url.toString();
        synchronized (this)
        {
            queue = !pendingUnzipURLs.contains(pendingURLString);
            if (queue)
            {
                pendingUnzipURLs.add(pendingURLString);
                ArrayUtils.writeToFile(new ArrayList<String>(pendingUnzipURLs), pendingUnzipPath());
            }
        }

        if (queue)
        {
            queueUnzipOperationForURL(url);
        }
    }

    void refreshCover()
    {
        // Clears coverShouldRefresh before fetching, so repeated calls start one download at most.
        // Network activity started here is ended in the callback. coverModified goes false whether
        // or not the fetch worked, but "coverImage" observers hear only of a success.
        if (coverShouldRefresh)
        {
            checkCacheStatus();
            setCoverShouldRefresh(false);
            if (coverImageURL() != null)
            {
                DocumentManager.sharedManager().startNetworkActivity();
                cache.downloadURL(coverImageURL(), new RunnableWith<Boolean>() {
                    @Override
                    public void run(Boolean success) {
                        DocumentManager.sharedManager().endNetworkActivity();
                        setCoverModified(false);
                        if (success)
                        {
                            willChangeValueForKey("coverImage");
                            didChangeValueForKey("coverImage");
                        }
                    }
                });
            }
        }
    }

    /**
     * Releasing is just a save: the dirty fields are written to the file.
     */
    void release()
    {
        synchronize();
    }

    public void removeObserver(Object observer, String keyPath)
    {
        om.removeObserver(observer, keyPath);
    }

    public boolean requiresAuthorisation() {
        return requiresAuthorisation;
    }

    void resumeDownloads()
    {
        // A state-3 document with no assets left is closed as an interrupted failure with cause
        // -1. Otherwise any unfinished assets are handed back to this object and the state is
        // raised to 3 when some exist.
        if (state == 6)
            return;	// content is being cleared; do not resume

        if (state == 3 && numberOfDownloadingAssets() == 0)
        {
            // The document claims to be downloading but no assets remain; finish the download as interrupted so
            // that the document leaves the downloading state
            if (!downloadFailed)
            {
                setDownloadFailed(true);
                setDownloadFailureCause(-1);
            }
            downloadCompleteNotification();
        }
        else
        {
            ArrayList<AssetDownload> downloadingAssets = issue.downloadingAssets();
            if (downloadingAssets.size() > 0)
            {
                setState(3);
                Log.log("resuming downloads for %s (%d assets)", uuid(), downloadingAssets.size());
            }
            for (int i = 0; i < downloadingAssets.size(); i++)
            {
                AssetDownload assetDownload = downloadingAssets.get(i);
                assetDownload.downloadWithDelegate(this);
            }
        }
    }

    public void sendPageUpdateNotificationForURL(URL url)
    {
        // Needs a saved hash, meaning a data source has been built. The URL is mapped to its cache
        // form before the page lookup; -1 means no page uses it, so nothing is cleared or posted.
        if (dataSourceHash != null)
        {
            URL transientURL = cache.cacheURLForURL(url);
            DocumentDataSource dds = dataSource();
            if (dds != null)
            {
                int pageNo = dds.pageNumberForURL(transientURL);
                if (pageNo != -1)
                {
                    imageStore().removeImagesForPageNumber(pageNo);
                    Dictionary dict = Dictionary.withObject(transientURL, "url");
                    NotificationCenter.postNotification(PageUpdateNotification, this, dict);
                }
            }
        }
    }

    void setAuthHeaders(Dictionary authHeaders)
    {
        this.authHeaders = authHeaders;
    }

    void setAuthOperationsTaskId(int authOpTaskId)
    {
        this.authOperationsTaskId = authOpTaskId;
    }

    void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }

    void setAuthUserid(String authUserid)
    {
        this.authUserid = authUserid;
    }

    /**
     * The dirty flag is set only when a different object is passed; passing the current object
     * writes nothing.
     */
    public void setAuthor(String author)
    {
        if (author != this.author)
        {
            this.author = author;
            setDirty(true);
        }
    }

    void setCache(DocumentCache cache)
    {
        this.cache = cache;
    }

    public void setCategories(ArrayList<Dictionary> categories)
    {
        if (categories != this.categories)
        {
            this.categories = categories;
            setDirty(true);
        }
    }

    public synchronized void setCoverImageURL(URL coverImageURL)
    {
        // A different cover URL marks the cover modified, which arms the next refresh, and marks
        // the document for saving.
        if (!URLUtils.URLIsEqualToURL(coverImageURL, this.coverImageURL))
        {
            this.coverImageURL = coverImageURL;
            setCoverModified(true);
            setDirty(true);
        }
    }

    /**
     * Both cover flags move together, and the document is marked dirty only on a real change.
     */
    void setCoverModified(boolean coverModified)
    {
        if (this.coverModified != coverModified)
        {
            this.coverModified = coverModified;
            coverShouldRefresh = coverModified;
            setDirty(true);
        }
    }

    void setCoverShouldRefresh(boolean coverShouldRefresh)
    {
        this.coverShouldRefresh = coverShouldRefresh;
    }

    void setDataSourceCache(DocumentDataSource dataSourceCache)
    {
        this.dataSourceCache = dataSourceCache;
    }

    void setDataSourceHash(byte[] dataSourceHash)
    {
        this.dataSourceHash = dataSourceHash;
    }

    public void setDescription(String description)
    {
        if (description != this.description)
        {
            this.description = description;
            setDirty(true);
        }
    }

    /**
     * The releaser clears itself before saving, so a change made during or after the write
     * schedules a new save. Many setter calls before the main queue runs lead to a single write.
     */
    void setDirty(boolean dirty)
    {
        this.dirty = dirty;
        // avoid scheduling more than one releaser at a time
        if (dirty && releaser == null)
        {
            releaser = new Runnable() {
                @Override
                public void run() {
                    releaser = null;
                    release();
                }
            };
            Dispatch.mainQueue().post(releaser);
        }
    }

    public void setDownloadFailed(boolean downloadFailed)
    {
        if (this.downloadFailed != downloadFailed)
        {
            this.downloadFailed = downloadFailed;
            setDirty(true);
        }
    }

    public void setDownloadFailureCause(int downloadFailureCause)
    {
        if (this.downloadFailureCause != downloadFailureCause)
        {
            this.downloadFailureCause = downloadFailureCause;
            setDirty(true);
        }
    }

    void setDownloadOperationsQueue(OperationQueue downloadOperationsQueue)
    {
        this.downloadOperationsQueue = downloadOperationsQueue;
    }

    void setDownloadOperationsTaskId(int downloadOperationsTaskId)
    {
        this.downloadOperationsTaskId = downloadOperationsTaskId;
    }

    /**
     * Sends change notices on every call, even for the same value, and does not mark the document
     * dirty; progress is saved only with some other change.
     */
    public void setDownloadProgress(float downloadProgress)
    {
        willChangeValueForKey("downloadProgress");
        this.downloadProgress = downloadProgress;
        didChangeValueForKey("downloadProgress");
    }

    public void setDraft(boolean draft)
    {
        if (draft != this.draft)
        {
            this.draft = draft;
            setDirty(true);
        }
    }

    void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    void setHasAuthorisation(boolean hasAuthorisation)
    {
        this.hasAuthorisation = hasAuthorisation;
    }

    void setIssue(Issue issue)
    {
        this.issue = issue;
    }

    public void setIssueDate(Date issueDate)
    {
        if (issueDate != this.issueDate)
        {
            this.issueDate = issueDate;
            setDirty(true);
        }
    }

    void setLastCoverImageDownloadAttempt(float lastCoverImageDownloadAttempt)
    {
        this.lastCoverImageDownloadAttempt = lastCoverImageDownloadAttempt;
    }

    public void setLastDownloadedDate(Date lastDownloadedDate)
    {
        if (lastDownloadedDate != this.lastDownloadedDate)
        {
            this.lastDownloadedDate = lastDownloadedDate;
            setDirty(true);
        }
    }

    public void setLinks(ArrayList links)
    {
        if (links != this.links)
        {
            this.links = links;
            setDirty(true);
        }
    }

    public void setName(String name)
    {
        if (name != this.name)
        {
            this.name = name;
            setDirty(true);
        }
    }

    void setPreviousDownloadFailed(boolean previousDownloadFailed)
    {
        this.previousDownloadFailed = previousDownloadFailed;
    }

    void setRequiresAuthorisation(boolean requiresAuthorisation)
    {
        this.requiresAuthorisation = requiresAuthorisation;
    }

    void setSourceResponses(Dictionary sourceResponses)
    {
        this.sourceResponses = sourceResponses;
    }

    void setSourceType(String sourceType)
    {
        this.sourceType = sourceType;
    }

    void setSourceTypeDelegate(DocumentTypeDelegate sourceTypeDelegate)
    {
        this.sourceTypeDelegate = sourceTypeDelegate;
    }

    void setSourceURL(URL sourceURL)
    {
        this.sourceURL = sourceURL;
    }

    /**
     * Ignored in states 2, 3 and 4. A null URL or type always counts as a change. Example: same
     * URL with type "a" changed to "b" swaps the delegate and drops the cached data source but
     * keeps the state; a new URL also moves a document in state 5 or 1 back to 0.
     */
    public void setSourceURL(URL url, String type, boolean requiresAuth)
    {
        if (state == 2)
            return;		// authorisation in progress

        if (state == 3)
            return;		// url and type and authorisation cannot change while downloading

        if (state == 4)
            return;		// cannot change while unzipping

        boolean urlChanged = (url == null) || !URLUtils.URLIsEqualToURL(url, sourceURL);
        boolean typeChanged = (type == null) || !type.equals(sourceType);
        boolean authChanged = requiresAuth != requiresAuthorisation;
        if (urlChanged || typeChanged || authChanged)
        {
            setSourceURL(url);
            setSourceType(type);
            setSourceTypeDelegate(DocumentTypeManager.sharedManager().delegateForType(type));
            setRequiresAuthorisation(requiresAuth);
            setDataSourceCache(null);
            if (urlChanged && (state == 5 || state == 1))
                setState(0);
            setDirty(true);
        }
    }

    void setState(int state)
    {
        // Entering and leaving state 3 start and end network activity one to one, so the manager's
        // count stays balanced. Observers are notified by hand because automatic notices are
        // turned off for "state".
        if (this.state != state)
        {
            if (state == 3)
                DocumentManager.sharedManager().startNetworkActivity();
            if (this.state == 3)
                DocumentManager.sharedManager().endNetworkActivity();
            willChangeValueForKey("state");
            this.state = state;
            didChangeValueForKey("state");
            setDirty(true);
        }
    }

    void setUniqueName(String uniqueName)
    {
        this.uniqueName = uniqueName;
    }

    public void setUpdatedDate(Date updatedDate)
    {
        // Only a later date is taken: a stored 10:00 followed by 09:00 is ignored. A newer date
        // moves state 5 to 1 and marks the cover for refresh.
        if (updatedDate != this.updatedDate && (this.updatedDate == null || updatedDate.compareTo(this.updatedDate) > 0))
        {
            this.updatedDate = updatedDate;
            if (state == 5)
                setState(1);
            setCoverModified(true);
            setDirty(true);
        }
    }

    void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    Dictionary sourceResponses()
    {
        return sourceResponses;
    }

    public String sourceType()
    {
        return sourceType;
    }

    DocumentTypeDelegate sourceTypeDelegate()
    {
        return sourceTypeDelegate;
    }

    public URL sourceURL()
    {
        return sourceURL;
    }

    public int state()
    {
        return state;
    }

    /**
     * Does nothing unless dirty and a file path is set. The dirty flag is cleared before the
     * dictionary is built, so any change made after that point is caught by a later save. Auth
     * fields are saved only along with a source URL, and absent optional values are left out of
     * the file.
     */
    public void synchronize() {
        if (!isDirty() || filePath == null)
            return;
        setDirty(false);

        Dictionary dic = new Dictionary();
        dic.setObject(uuid, "KGDocumentUuid");
        dic.setObject(issueDate, "KGDocumentIssueDate");
        if (updatedDate != null)
            dic.setObject(updatedDate, "KGDocumentUpdatedDate");
        if (lastDownloadedDate != null)
            dic.setObject(lastDownloadedDate, "KGDocumentLastDownloadedDate");
        if (name != null)
            dic.setObject(name, "KGDocumentName");
        if (description != null)
            dic.setObject(description, "KGDocumentDescription");
        if (author != null)
            dic.setObject(author, "KGDocumentAuthor");
        if (categories != null)
            dic.setObject(categories, "KGDocumentCategories");
        if (links != null)
            dic.setObject(links, "KGDocumentLinks");
        if (coverImageURL != null)
            dic.setURLString(coverImageURL, "KGDocumentCoverImageURL");
        dic.setBool(draft, "KGDocumentDraft");
        dic.setFloat(downloadProgress, "KGDocumentDownloadProgress");
        if (sourceURL != null)
        {
            dic.setURLString(sourceURL, "KGDocumentSourceURL");
            dic.setObject(sourceType, "KGDocumentSourceType");
            dic.setBool(requiresAuthorisation, "KGDocumentRequiresAuthorisation");
            if (authUserid != null)
                dic.setObject(authUserid, "KGDocumentAuthUserid");
            if (authPassword != null)
                dic.setObject(authPassword, "KGDocumentAuthPassword");
            if (authHeaders != null)
                dic.setObject(authHeaders, "KGDocumentAuthHeaders");
        }
        dic.setBool(coverModified, "KGDocumentCoverModified");
        if (dataSourceHash != null)
            dic.setObject(dataSourceHash, "KGDocumentDataSourceHash");
        dic.setBool(downloadFailed, "KGDocumentDownloadFailed");
        dic.setBool(previousDownloadFailed, "KGDocumentPreviousDownloadFailed");
        dic.setInteger(state, "KGDocumentState");
        dic.setInteger(downloadFailureCause, "KGDocumentFailureCause");
        dic.writeToFile(filePath);
    }

    /**
     * Dropping credentials marks the document dirty so the cleared fields are also written out.
     */
    public void unAuthorise()
    {
        setAuthUserid(null);
        setAuthPassword(null);
        setAuthHeaders(null);
        setHasAuthorisation(false);
        setDirty(true);
    }

    public String uniqueName()
    {
        return uniqueName;
    }

    public Date updatedDate()
    {
        return updatedDate;
    }

    public String uuid()
    {
        return uuid;
    }

    public void willChangeValueForKey(String key)
    {
        om.willChangeValueForKey(key);
    }
}
