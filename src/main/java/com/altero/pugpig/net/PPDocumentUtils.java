package com.altero.pugpig.net;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

/**
 * Contains methods for manipulating documents.
 */
public class PPDocumentUtils {
	/**
	 * Displays the action dialog for the given document and runs the specified
	 * block after the document has been archived from it.
	 */
	public static boolean actionsDialog(Document document, RunnableWith<Document> onClick) {
		AlertDialog.Builder build = new AlertDialog.Builder(Application.topViewController().getContext());
		build.setTitle(PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_title_docpicker_contextmenu), document.name()));
		
		ArrayList<CharSequence> actionTitles = new ArrayList<CharSequence>();
		ArrayList<RunnableWith<Document>> actionBlocks = new ArrayList<RunnableWith<Document>>();
		
		// actionTitles and actionBlocks must stay parallel, because the clicked item's index
		// selects the block.
		switch(document.state()) {
			case 3:
				actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_cancel));
				actionBlocks.add(dok -> cancelDownloading(dok));
				break;
					
			case 1:
			case 5:
				if(document.state() == 1) {
					actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_updated));
					actionBlocks.add(dok -> purchase(dok, RequestedBy.User));
				}
				
				actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_archive));
				// onClick runs only after the user confirms and the document has been archived.
				actionBlocks.add(dok -> {
					
					confirmArchive(document, new Runnable() {
						@Override
						public void run() {
							archive(document);
							
							onClick.run(document);
						}
					});
				});
				break;
					
			case 0:
				boolean isFree = !document.requiresAuthorisation();
				boolean isAuthed = document.hasAuthorisation() || document.isPurchased();
				
				if(!isFree) {
					if(!isAuthed && hasPreview(document)) {
						actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_preview));
						actionBlocks.add(dok -> preview(dok, RequestedBy.User));
					}
					
					if(!isAuthed) {
						if(PPPurchasesManager.sharedManager().canBuySingleDocument(document)) {
							actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation));
							actionBlocks.add(dok -> purchase(dok, RequestedBy.User));
						}
						
						if(PPPurchasesManager.sharedManager().canLogin()) {
							actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_login));
							actionBlocks.add(dok -> {
								((AppDelegate) Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
							});
						}
					}
				}
				
				if(isFree || isAuthed) {
					actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_new));
					actionBlocks.add(dok -> download(dok, RequestedBy.User));
				}
				
				break;
		}		
		
		if(actionTitles.size() > 0) {
			build.setItems(actionTitles.toArray(new CharSequence [1]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					actionBlocks.get(which).run(document);
				}
			});
			
			build.show();
			
			return true;
		}
		
		// No dialog is shown when the state offers no actions.
		return false;
	}
	
	/**
	 * Removes the content from a document, making it available for archiving.
	 */
	public static void archive(Document doc) {
		doc.clearContent();
		KGAnalyticsManager.sharedInstance().trackArchive(doc);
	}
	
	private static AlertDialog archiveDialog(Document doc, final Runnable onArchive) {
		// For other states no dialog is shown and onArchive never runs.
		if(doc.state() != 5 && doc.state() != 1)
			return null;
		
		AlertDialog dialog = new AlertDialog.Builder(Application.topActivity())
				.setTitle(PPStringUtils.get(R.string.pugpig_alert_title_archive))
				.setMessage(PPStringUtils.get(R.string.pugpig_alert_message_archive))
				.setCancelable(true)
				.setPositiveButton(PPStringUtils.get(R.string.pugpig_alert_button_archive),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							dialog.dismiss();
							if(onArchive != null) onArchive.run();
						}
					})
				.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) { }
					})
				.create();
		
		dialog.show();
		return dialog;
	}
	
	/**
	 * Returns the list of available authorisation providers.
	 */
	public static ArrayList authProviders() {
		return DocumentManager.sharedManager().authProviders();
	}
	
	/**
	 * Indicates whether a document can be downloaded automatically or requires
	 * user authorisation before download.
	 */
	public static boolean canDownloadAutomatically(Document doc) {
		return doc != null
			&& doc.state() != 5
			&& (!doc.requiresAuthorisation() || doc.isPurchased() || PPPurchasesManager.sharedManager().isSubscriber() || hasPreview(doc));
	}
	
	/**
	 * Cancels a document download.
	 */
	public static void cancelDownloading(Document doc) {
		final AppDelegate appDelegate = (AppDelegate) Application.delegate();

		// The reference is set only for the duration of cancelDownload, so code reached during
		// that call can identify the document being cancelled.
		appDelegate.documentBeingCancelled = new WeakReference<Document>(doc);
		
		doc.cancelDownload();
		KGAnalyticsManager.sharedInstance().trackDownloadCancelled(doc);
		
		appDelegate.documentBeingCancelled = new WeakReference<Document>(null);
	}
	
	/**
	 * Displays a confirmation dialog to allow a document to be archived.
	 */
	public static AlertDialog confirmArchive(Document doc, Runnable onArchive) {
		return archiveDialog(doc, onArchive);
	}
	
	/**
	 * Returns the data source associated with a document.
	 */
	public static DocumentDataSource dataSource(Document doc) {
		DocumentTypeDelegate delegate;
		
		if(doc != null && (delegate = doc.sourceTypeDelegate()) != null)
			return delegate.dataSourceForDocument(doc);
		
		return null;
	}
	
	/**
	 * Starts the download of a document.
	 */
	public static void download(Document doc, RequestedBy requestedBy) {
		download(doc, true, requestedBy);
	}
	
	/**
	 * Starts the download of a document, or its preview if it has not been
	 * purchased.
	 */
	public static void download(Document doc, boolean queued, RequestedBy requestedBy) {
		// An unqueued download is skipped when the state is 1.
		if(doc != null && (queued || doc.state() != 1)) {
			if(doc.requiresAuthorisation() && !doc.isPurchased()) {
				if(hasPreview(doc)) {
					// Authorisation is turned off only around download() and notify(), so the
					// preview downloads without authorisation, then the flag is restored.
					doc.setRequiresAuthorisation(false);
					
					if(requestedBy == RequestedBy.Push)
						KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(doc);
					else if(requestedBy == RequestedBy.User)
						KGAnalyticsManager.sharedInstance().trackPreviewAction(doc);
					
					doc.download();
					
					DocumentNotificationManager.sharedManager().notify(doc);
					doc.setRequiresAuthorisation(true);
				}
			}
			else {
				// Push tracking takes precedence, then update, then a user download.
				if(requestedBy == RequestedBy.Push)
					KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(doc);
				else if(queued && doc.state() == 1)
					KGAnalyticsManager.sharedInstance().trackUpdateAction(doc);
				else if(requestedBy == RequestedBy.User)
					KGAnalyticsManager.sharedInstance().trackDownloadAction(doc);
				
				if(doc.requiresAuthorisation())
					doc.authoriseAndDownload();
				else
					doc.download();
				
				DocumentNotificationManager.sharedManager().notify(doc);
			}
		}
	}
	
	/**
	 * Indicates whether a document download has been cancelled.
	 */
	public static boolean downloadCancelled(Document doc) {
		return doc != null && doc.downloadFailed() && doc.downloadFailureCause() == -5;
	}
	
	/**
	 * Indicates whether a document download has failed.
	 */
	public static boolean downloadFailed(Document doc) {
		// A null document counts as failed.
		return doc == null || doc.downloadFailed();
	}
	
	/**
	 * Indicates whether a document has the given attribute.
	 */
	public static boolean hasAttribute(Document document, String attribute) {
		if(document != null) {
			String attributes = document.categoryWithScheme("http://schema.pugpig.com/attributes");
			Dictionary pairs;
			return attributes != null && (pairs = PPStringUtils.dictionaryFromPugpigPropertyString(attributes)) != null && pairs.objectForKey(attribute) != null;
		}
		
		return false;
	}
	
	/**
	 * Indicates whether a document has a custom data source.
	 */ 
	public static boolean hasCustomDataSource(Document doc) {
		return doc != null
			&& doc.sourceTypeDelegate() != null
			&& PPDataSourceUtils.isCustomDataSource(doc.dataSource());
	}
	
	/**
	 * Indicates whether the given document has a preview.
	 */
	public static boolean hasPreview(Document doc) {
		// A preview exists when a link has the sample acquisition rel and a type equal to the
		// document's source type, both compared ignoring case. Null links are skipped.
		if(doc != null)
			if(doc.links() != null)
				for(Dictionary link: (ArrayList<Dictionary>) doc.links())
					if(link != null && "http://opds-spec.org/acquisition/sample".equalsIgnoreCase((String) link.objectForKey("rel")))
						if(doc.sourceType().equalsIgnoreCase((String) link.objectForKey("type")))
							return true;
		
		return false;
	}
	
	/**
	 * Indicates whether a document has been downloaded.
	 */
	public static boolean isDownloaded(Document doc) {
		return doc != null && (doc.state() == 5 || doc.state() == 1);
	}
	
	/**
	 * Indicates whether a document is currently being downloaded.
	 */
	public static boolean isDownloading(Document doc) {
		return doc != null && (doc.state() == 3 || doc.state() == 2 || doc.state() == 4);
	}
	
	/**
	 * Indicates whether a document can be scaled further than the width of the
	 * page.
	 */
	public static boolean isZoomable(Document document) {
		return hasAttribute(document, "zoomable");
	}
	
	/**
	 * Opens a document on the main activity, optionally jumping to the specified
	 * URL.
	 */
	public static void open(Document document) {
		open(document, null);
	}
	
	/**
	 * Opens a document on the main activity, optionally jumping to the specified
	 * URL.
	 */
	public static void open(Document doc, URL uri) {
		// When the network is reachable and the document is free or purchased, purchase() is
		// started first. The document is opened either way.
		if(NetworkReachability.isNetworkReachable())
			if(!doc.requiresAuthorisation() || PPPurchasesManager.sharedManager().hasPurchasedDocument(doc))
				PPDocumentUtils.purchase(doc, RequestedBy.User);
		
		((AppDelegate) Application.delegate()).openDocument(doc, uri);
	}
	
	/**
	 * Downloads the preview of a document, or the full document if the user is
	 * a subscriber or has purchased it.
	 */
	public static void preview(Document doc, RequestedBy requestedBy) {
		if(PPPurchasesManager.sharedManager().isSubscriber() || doc.isPurchased())
			purchase(doc, requestedBy);
		else
			download(doc, requestedBy);
	}
	
	/**
	 * Authorises and downloads a document, tracking the action.
	 */
	public static void purchase(Document doc, RequestedBy requestedBy) {
		if(doc != null) {
			boolean isPurchasing = doc.requiresAuthorisation() && !doc.isPurchased();
			
			// In state 5 with a preview, nothing is re-downloaded. The state field is set to 1
			// directly, without setState, and setState(5) runs in the authorisation callback
			// whatever its result.
			if(doc.state() == 5 && hasPreview(doc)) {
				if(isPurchasing)
					KGAnalyticsManager.sharedInstance().trackBuyAction(doc);
				
				if(!doc.hasAuthorisation) {
					doc.state = 1;
					
					doc.authoriseWithClass(null, new RunnableWith<Boolean>() {
						@Override
						public void run(Boolean success) {
							doc.setState(5);
						}
					});
				}
			}
			else {
				// Update tracking takes precedence, then buy, then a user download.
				if(doc.state() == 1)
					KGAnalyticsManager.sharedInstance().trackUpdateAction(doc);
				else if(isPurchasing)
					KGAnalyticsManager.sharedInstance().trackBuyAction(doc);
				else if(requestedBy == RequestedBy.User)
					KGAnalyticsManager.sharedInstance().trackDownloadAction(doc);
				
				doc.authoriseAndDownload();
				DocumentNotificationManager.sharedManager().notify(doc);
			}
		}
	}
	
	/**
	 * Sets the data source cache of a document.
	 */
	public static void setDataSourceCache(Document doc, DocumentDataSource dataSource) {
		doc.setDataSourceCache(dataSource);
	}
	
	/**
	 * Sets the state of a document to the given state.
	 */
	public static void setState(Document document, int state) {
		if(document != null)
			document.setState(state);
	}
	
	/**
	 * Types of document request by the application.
	 */
	public enum RequestedBy {
		/** The request comes from the system. */
		System,
		/** The request comes from the user. */
		User,
		/** The request comes from a push notification. */
		Push
	}
}
