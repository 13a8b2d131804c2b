/*
 * Mirrors document download progress in system notifications. notify only starts observing a
 * document's downloadProgress and state keys, and only when download notifications and a
 * storefront are enabled. Each later change arrives at observeValueForKeyPath, which builds a new
 * notification and posts it under an id derived from the document uuid. Finished states post a
 * dismissable notification; state 6 or a cancelled download removes it and stops observing.
 * documentUUIDs records which documents are observed, while the static notificationIds set tracks
 * ids of notifications still showing progress.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentNotificationManager {

    private static DocumentNotificationManager sharedInstance;
    /**
     * Plain HashSet without synchronization. It keeps observer registration to once per uuid and
     * decides whether observeValueForKeyPath acts on a change.
     */
    private final Set<String> documentUUIDs=new HashSet();
    /**
     * Filled once when the class loads and indexed directly by document state, so states must fall
     * in 0 to 7; index 3 also serves as the starting title in builder.
     */
    private static final String[] stateTexts=new String[]{ PPStringUtils.get(R.string.pugpig_download_notification_new),
                                                           PPStringUtils.get(R.string.pugpig_download_notification_updated),
                                                           PPStringUtils.get(R.string.pugpig_download_notification_authorising),
                                                           PPStringUtils.get(R.string.pugpig_download_notification_downloading),
                                                           PPStringUtils.get(R.string.pugpig_download_notification_processing),
                                                           PPStringUtils.get(R.string.pugpig_download_notification_downloaded),
                                                           PPStringUtils.get(R.string.pugpig_download_notification_clearing),
                                                           PPStringUtils.get(R.string.pugpig_download_notification_requiresauthorisation)
                                                         };

    private NotificationManager notifyManager;

    /**
     * Static and backed by a ConcurrentHashMap, so every instance shares it and it can be updated
     * from any thread.
     */
    private static final Set<Integer> notificationIds =  Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    private void addObservedDocument(Document document)
    {
        // The uuid check keeps a repeated notify call from registering duplicate observers.
        if (!documentUUIDs.contains(document.uuid()))
        {
            // These key names must match those removed in removeObservedDocument.
            document.addObserver(this, "downloadProgress", 0, null);
            document.addObserver(this, "state", 0, null);
            documentUUIDs.add(document.uuid());
        }
    }

    private NotificationCompat.Builder builder(Document document)
    {
        Context context = Application.context();
        // Without an application context this returns null, which makes observeValueForKeyPath
        // skip the update.
        if (context == null) {
            return null;
        }

        String ID = PPAppUtils.getNotificationChannelId(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ID);

        int iconID = PPAppUtils.applicationIcon();
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), iconID);


        // Each build starts from the downloading title and icon. observeValueForKeyPath then
        // always replaces the title, and replaces the icon only for finished states. Tapping opens
        // a pugpig content deep link with the document uuid as editionID.
        builder.setContentTitle(stateTexts[3])
                .setContentText(document.name())
                .setSmallIcon(R.drawable.downloading)
                .setLargeIcon(bm)
                .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", -1))
                .setGroup("DocumentNotification")
                .setCategory("progress")
                .setDefaults(0)
                .setContentIntent(PPAppUtils.deepLinkPendingIntent(StringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid())));

        return builder;
    }


    private int documentNotificationId(Document document)
    {
        // The same uuid always gives the same id, so each update replaces the document's earlier
        // notification and cancel can remove it.
        return document.uuid().hashCode();
    }

    private NotificationManager notificationManager()
    {
        // The manager is cached after the first success; with no context, null is returned and the
        // lookup is tried again on the next call.
        if (notifyManager == null) {
            Context context = Application.context();
            if (context != null) {
                notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        return notifyManager;
    }

    private void removeObservedDocument(Document document)
    {
        if (documentUUIDs.contains(document.uuid()))
        {
            document.removeObserver(this, "downloadProgress");
            document.removeObserver(this, "state");
            documentUUIDs.remove(document.uuid());
        }
    }

    //MARK: Singleton Methods
    public static DocumentNotificationManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new DocumentNotificationManager();
        }

        return sharedInstance;
    }


    //MARK: Methods
    public void cancel(Document document) {

        // Without a notification manager, cancel does nothing at all, not even removing the
        // observers.
        NotificationManager notificationManager = notificationManager();
        if (notificationManager != null)
        {
            removeObservedDocument(document);

            int documentNotificationID = documentNotificationId(document);
            notificationManager.cancel(documentNotificationID);

            //Tidy up the notification ID references
            notificationIds.remove(documentNotificationID);

        }
    }

    public void notify(Document document) {
        // Both settings are checked on every call; this only adds observers, and nothing is posted
        // until the first change arrives.
        if (PPConfig.sharedConfig().enableDownloadNotifications() && PPConfig.sharedConfig().hasStorefront()) {
            addObservedDocument(document);
        }
    }

    public void notifyAllDownloading() {
        //Observe every document that is currently downloading
        for (Document document : DocumentManager.sharedManager().documents()) {
            // State 3 is the state that observeValueForKeyPath shows as a determinate progress
            // bar.
            if (document.state() == 3) {
                notify(document);
            }
        }
    }


    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

        // The observed object must be a Document. keyPath, change and context are not read, so a
        // change to either key rebuilds the whole notification.
        Document document = (Document) object;

        NotificationManager notificationManager = notificationManager();
        NotificationCompat.Builder builder = builder(document);

        // Changes for documents no longer in documentUUIDs are dropped, as are all changes while
        // no manager or builder is available.
        if (documentUUIDs.contains(document.uuid()) && notificationManager != null && builder != null)
        {
            boolean showNotification = true;

            if (document.state() == 3) {
                // Progress is clamped to 0..1 and scaled to a percentage: 0.456 becomes 45, -0.2
                // becomes 0 and 1.3 becomes 100.
                float progress = Math.min(Math.max(0f, document.downloadProgress()), 1f);
                builder.setProgress(100, (int) (progress * 100), false);
                builder.setAutoCancel(false);
            } else if (document.state() == 2 || document.state() == 4) {
                // States 2 and 4 show an indeterminate bar.
                builder.setProgress(0, 0, true);
                builder.setAutoCancel(false);
            } else {
                //Any other state is treated as finished
                showNotification = false;

                // In finished states showNotification stays false, so the id is untracked below,
                // and auto-cancel lets a tap dismiss the notification.
                builder.setSmallIcon(R.drawable.download_anim0);
                builder.setProgress(0, 0, false);
                builder.setAutoCancel(true /*dismissOnClick*/);
            }


            // A state outside 0 to 7 throws ArrayIndexOutOfBoundsException here, before the try
            // block, so nothing is posted.
            String message = PPStringUtils.userFormat("%s", stateTexts[document.state()]);
            // State 0 uses the first state text unless PPDocumentUtils reports the download as
            // failed.
            if (document.state() == 0 && PPDocumentUtils.downloadFailed(document)) {
                message = PPStringUtils.get(R.string.pugpig_download_notification_failed);
            }

            builder.setContentTitle(message);

            // Posting errors are only logged; the document stays observed and the next change
            // tries again.
            try {
                int documentNotificationID = documentNotificationId(document);
                notificationManager.notify(documentNotificationID, builder.build());

                //Make sure we're tracking this notification ID for cancellation, or untrack once it's no longer needed
                if (showNotification) {
                    // In-progress ids are tracked, and finished ids are removed, so the set holds
                    // only notifications still showing progress.
                    notificationIds.add(Integer.valueOf(documentNotificationID));
                } else {
                    notificationIds.remove(Integer.valueOf(documentNotificationID));
                }

                // This runs after the notify call above, so state 6 or a cancelled download first
                // posts the notification and then removes it, and the document stops being
                // observed.
                if (document.state() == 6 || PPDocumentUtils.downloadCancelled(document)) {
                    cancel(document);
                }
            } catch (Exception e){
                PPLog.Log("DocumentNotificationManager: Notification error: %s", e.getLocalizedMessage());
            }
        }
    }
}
