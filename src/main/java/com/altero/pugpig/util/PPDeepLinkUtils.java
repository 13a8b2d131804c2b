/*
 * Resolves a deep-link URL to an edition and opens it. loadDeepLink builds an instance whose
 * constructor refreshes the active endpoint's OPDS feed; the feed callback starts a DownloadTask
 * that fetches the link's page in the background and extracts the edition ID from a
 * DCTERMS.isPartOf meta tag. onPostExecute then opens a document already in state 5, or starts a
 * preview and waits for state 5 or a 60-second timeout, or else returns to the document picker and
 * opens the link in the browser. The static helpers rewrite link strings before parsing.
 */
package com.altero.pugpig.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPDeepLinkUtils {

    final static public String INDEX_URL_PARAM = "index";
    final static public String TITLE_URL_PARAM = "title";
    final static public String PROVIDER_URL_PARAM = "provider";
    final static public String CODE_URL_PARAM = "code";
    final static public String EDITION_ID_PARAM = "editionID";
    final static public String PAGE_URL_PARAM = "pageURL";

    /**
     * Action names; "download" and "content" are the hosts rewritten by the helpers below.
     */
    final static public String LOGIN = "login";
    final static public String REGISTER_RECEIPT = "register";
    final static public String DOWNLOAD = "download";
    final static public String CONTENT = "content";
    final static public String ACCOUNT = "account";
    final static public String STORE_FRONT = "storefront";
    final static public String SEARCH = "search";
    final static public String SETTINGS = "settings";
    final static public String PREVIEWFEED = "previewfeed";
    final static public String SCRAPBOOK = "scrapbook";
    final static public String SUBSCRIBE = "subscribe";
    final static public String SLIDESHOW = "slideshow";

    /**
     * Parameter appended by deepLinkReceivedUri to download links.
     */
    final static public String PUSH_TRIGGER_FLAG = "triggered_by_push";

    /**
     * Inner class so it can reach the outer weak reference. Its own url field shadows the outer
     * one and is cleared once opened, so openURL acts at most once even if the state observer and
     * the timeout both fire.
     */
    private class DownloadTask extends AsyncTask<URL, Void, String> {
        private URL url;

        /**
         * A cleared reference or a collected start screen is skipped.
         */
        private void closeSplash() {
            if (startViewControllerWeakReference != null) {
                StartViewController startViewController = startViewControllerWeakReference.get();
                if (startViewController != null)
                    startViewController.finishedContentDeepLink();
            }
        }

        /**
         * Called by name through Dispatch after the 60-second delay; opens the document whatever
         * its state.
         */
        private void documentTimeout(Document document) {
            PPLog.Log("DeepLinkDownloader: Timeout, opening anyway");

            openURL(document);
        }

        /**
         * Cancels the pending timeout and the state observer first so neither calls back again,
         * then maps the link to its cached copy and has the app delegate open it. A
         * NullPointerException from removeObserver is ignored so opening still proceeds.
         */
        private void openURL(Document document) {
            if (url != null) {
                Dispatch.cancelPreviousPerformRequest(this);
                try {
                    document.removeObserver(this, "state");
                }
                catch (NullPointerException nullPointerException) {
                }

                AppDelegate appDelegate = (AppDelegate)Application.delegate();
                URL openUrl = document.cache().cacheURLForURL(url);
                PPLog.Log("DeepLinkDownloader: Cache URL = %s", openUrl);
                DocumentDataSource dataSource = document.dataSource();
                if (dataSource != null) {
                    // The page number is only logged; openDocument receives the cache URL.
                    int pageNo = document.dataSource().pageNumberForURL(openUrl);
                    PPLog.Log("DeepLinkDownloader: Page number = %s", pageNo);
                }
                else
                    PPLog.Log("DeepLinkDownloader: Can't resolve because document %s has no datasource", document.uuid());
                appDelegate.openDocument(document, openUrl);

                url = null;
                closeSplash();
            }
        }

        /**
         * Runs off the main thread and returns group 1 of the first meta match, e.g. content="abc"
         * gives abc. Returns null when the fetch yields nothing or nothing matches; exceptions are
         * logged and also give null.
         */
        @Override protected String doInBackground(URL... urls) {
            String result = null;

            url = urls[0];
            Thread.currentThread().setName("DeepLink d/l: " + (url != null ? url.toExternalForm() : ""));
            try {
                String contents = StringUtils.stringWithContentsOfURL(url);
                if (contents != null) {
                    Matcher matcher = dctermsIsPartOfPattern.matcher(contents);

                    if (matcher.find()) {
                        result = matcher.group(1);
                        PPLog.Log("DeepLinkDownloader: Edition ID = %s", result);
                    }
                }
            }
            catch (Exception exception) {
                PPLog.Log("DeepLinkDownloader: Exception %s", exception);
            }

            return result;
        }

        /**
         * Observer callback for the "state" key registered in onPostExecute; opens only on state
         * 5.
         */
        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            if (keyPath.equals("state")) {
                Document document = (Document)object;
                if (document.state() == 5) {
                    openURL(document);
                }
            }
        }

        /**
         * uuid may be null when no edition ID was found. Any exception is logged and the splash
         * screen is shown instead.
         */
        @Override protected void onPostExecute(String uuid) {
            final AppDelegate appDelegate = (AppDelegate)Application.delegate();

            try {
                boolean goneBad = false;
                Document document = DocumentManager.sharedManager().documentWithUuid(uuid);
                if (document != null && document.state() == 5) {
                    PPLog.Log("DeepLinkDownloader: Opening doc: %s", document.uuid());
                    openURL(document);
                }
                else
                if (PPDocumentUtils.canDownloadAutomatically(document)) {
                    PPLog.Log("DeepLinkDownloader: Downloading: %s", document.uuid());
                    // The observer is registered before the preview starts so no state change is
                    // missed, and the timeout is scheduled afterwards.
                    document.addObserver(this, "state", 1, null);
                    PPDocumentUtils.preview(document, PPDocumentUtils.RequestedBy.System);
                    Dispatch.performSelectorAfterDelay(this, "documentTimeout", document, 60.0);
                }
                else {
                    PPLog.Log("DeepLinkDownloader: No edition was found with this id: %s", uuid);
                    appDelegate.returnToDocumentPicker(new RunnableWith<ViewController>() {
                        @Override public void run(ViewController viewController) {
                            // Here url is the task's field, still set because openURL never ran.
                            PPBrowserHelper.openURL(url, false);
                        }
                    });
                    goneBad = true;
                }

                // The other branches close the splash inside openURL once the document opens.
                if (goneBad)
                    closeSplash();
            }
            catch (Exception exception) {
                PPLog.Log("DeepLinkDownloader: Exception %s", exception);
                appDelegate.showSplashScreen();
            }
        }
    }

    /**
     * Compiled once, lazily, by the first constructor. It matches case-insensitively with
     * double-quoted attributes in this order, and group 1 is the content value.
     */
    private static Pattern dctermsIsPartOfPattern = null;

    /**
     * Weak so a pending deep link doesn't keep the start screen alive.
     */
    private final WeakReference<StartViewController> startViewControllerWeakReference;
    URL url;

    /**
     * All work starts here; the instance is reachable afterwards only through the feed callback
     * and its task.
     */
    private PPDeepLinkUtils(final URL _url, WeakReference<StartViewController> _startViewControllerWeakReference) {
        url = _url;
        startViewControllerWeakReference = _startViewControllerWeakReference;

        if (dctermsIsPartOfPattern == null)
            dctermsIsPartOfPattern = Pattern.compile("<meta\\s+name=\"DCTERMS.isPartOf\"\\s+content=\"([^\"]+)\"\\s+/?>", Pattern.CASE_INSENSITIVE);

        final AppDelegate appDelegate = (AppDelegate)Application.delegate();
        // If the active endpoint does not form a URL, nothing is fetched and the splash screen is
        // shown.
        final URL opds = URLUtils.URLWithString(appDelegate.activeEndpoint());

        if (opds != null) {
            final DownloadTask task = new DownloadTask();
            // The feed is refreshed before the lookup so DocumentManager can know the linked
            // edition. The task starts from the callback even when error is non-null.
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(opds, true, new DocumentManager.OPDSResponseHandler() {
                public void apply(int itemsAdded, Exception error) {
                    PPLog.Log("DeepLinkDownloader: OPDS new additions = %s, error = %s", itemsAdded, error);
                    appDelegate.setOPDSUpdated(opds, error);

                    task.execute(url);
                }
            });
        }
        else {
            PPLog.Log("DeepLinkDownloader: No endpoint found, aborting");
            appDelegate.showSplashScreen();
        }
    }

    static public Uri deepLinkClickedUri(String uriString) {
        Uri result = null;
        if (uriString != null) {
            if (!uriString.contains("?"))
                uriString += "?";

            uriString = uriString.replace("://download?", "://content?");
            result = Uri.parse(uriString);
        }

        return result;
    }

    static public Uri deepLinkReceivedUri(String uriString) {
        Uri result = null;
        if (uriString != null) {
            uriString += (uriString.contains("?") ? "&" : "?");
            if (uriString.contains("://download?")) {
                uriString += (uriString.contains("?") ? "&" : "?") + PUSH_TRIGGER_FLAG;
                result = Uri.parse(uriString);
            }
        }

        return result;
    }

    /**
     * True means only that the URI formed a java.net.URL and loading began asynchronously, not
     * that it opened. Any exception, including a null uri, gives false silently.
     */
    static public boolean loadDeepLink(Uri uri, WeakReference<StartViewController> startViewControllerWeakReference) {
        boolean result = false;

        try {
            PPLog.Log("DeepLinkDownloader: Link = %s", uri);
            URL url = new URL(uri.toString());
            new PPDeepLinkUtils(url, startViewControllerWeakReference);
            result = true;
        }
        catch (Exception exception) {
            ;
        }

        return result;
    }
}
