/*
 * Connects the app to other apps for sharing files, stories and calendar events. Files under the
 * app's files directory are exposed as content URIs built from a fixed authority.
 * externalUriForURL records each mapped file URL in an in-memory allow set, and openFile reverses
 * the mapping and opens the file read-only only when its URL is in that set. sendShareIntent opens
 * a share chooser whose callback is a one-shot broadcast, which the receiver registered in the
 * constructor turns back into a Story for analytics. sendCalendarIntent opens a chooser for an
 * event-edit intent.
 */
package com.altero.pugpigbolt.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class Share {
    private final Context context;
    private final String authority;
    private final String basePath;
    /**
     * Holds only the URLs this instance has handed out through externalUriForURL; openFile refuses
     * any other URL.
     */
    private final Set<URL> whiteList = new HashSet<URL>();
    /**
     * The action and the extra key link the chooser callback in sendShareIntent to the receiver's
     * filter and lookup.
     */
    private final String ACTION_SHARED_STORY = "com.altero.pugpigbolt.android.Share.ACTION_SHARED_STORY";
    private final String SHARED_STORY = "com.altero.pugpigbolt.android.Share.SHARE_STORY";

    public Share(Context context, String authority) {
        this.context = context;
        this.authority = authority;

        this.basePath = context.getFilesDir().getAbsolutePath();

        ShareBroadCastReceiver broadCastReceiver = new ShareBroadCastReceiver();
        // Registered at construction so that the broadcast sent after the user picks a share
        // target reaches trackShare.
        context.registerReceiver(broadCastReceiver, new IntentFilter(ACTION_SHARED_STORY));
    }

    private class ShareBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = null;
            if (intent != null) {
                result = intent.getStringExtra(SHARED_STORY);
            }
            // A null intent or a missing or empty extra is ignored, and nothing is tracked.
            if (!TextUtils.isEmpty(result)) {
                // Rebuilds the story from the string that sendShareIntent stored with
                // story.toString().
                Story story = new Story(result);
                App.getAnalytics().trackShare(null, story, story.indexInTimeline);
            }
        }
    }

    public Uri externalUriForURL(URL url) {
        // Maps a file URL under basePath to content://_authority_/<path relative to basePath>

        if (this.basePath != null) {
            String absolutePath = url.getPath();
            if (absolutePath.startsWith(basePath)) {
                String fileUrl = absolutePath.substring(basePath.length());
                Uri uri = Uri.parse("content://" + authority() + fileUrl);
                // Only a URI that UriUtils.canLaunchUri accepts is returned and allowed; otherwise
                // null is returned and the URL stays unshareable.
                if (UriUtils.canLaunchUri(uri)) {
                    whiteList.add(url);
                    return uri;
                }
            }
        }
        return null;
    }


    public ParcelFileDescriptor openFile(Uri uriNeedsFile) {
        URL url = internalURLForUri(uriNeedsFile);
        // An unknown scheme, a foreign authority, a URL that was never allowed, or a missing file
        // all give null.
        if (url != null && canShareURL(url)) {
            String urlPath = url.getPath();
            File f = new File(urlPath);
            try {
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                App.getLog().w("openFile error: %s", e.getLocalizedMessage());
            }
        }
        return null;
    }

    public String getType(Uri uri) {
        // Guesses the MIME type from the extension at the end of the URI string; returns null when
        // the extension is not recognised.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    public void sendShareIntent(Story story) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, story.getTitle());
        share.putExtra(Intent.EXTRA_TITLE, story.getTitle());
        share.putExtra(Intent.EXTRA_TEXT, story.getShareUrl());
        share.setType("text/plain");

        Intent intentSharedStory = new Intent(ACTION_SHARED_STORY);
        intentSharedStory.putExtra(SHARED_STORY, story.toString());

        // The broadcast fires when a chooser target is picked; FLAG_ONE_SHOT lets it be sent only
        // once, and FLAG_IMMUTABLE stops others from changing its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentSharedStory, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Intent chooserIntent = Intent.createChooser(share, StringUtils.getLocalisableString(R.string.sharing_send_to), pendingIntent.getIntentSender());
        // Starting an activity from a context that is not an Activity requires a new task.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    public void sendCalendarIntent(
            String title,
            String location,
            String description,
            String url,
            boolean allDay,
            long fromTime,
            long toTime
    ) {
        // Begin and end are epoch milliseconds, as CalendarContract expects; every other field is
        // added only when non-null, and all-day only when true.
        Intent intent = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, fromTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, toTime);

        if (title != null) {
            intent.putExtra(CalendarContract.Events.TITLE, title);
        }

        if (location != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }

        if (description != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        }

        if (url != null) {
            // A plain url extra rather than a CalendarContract constant, so whether it is used
            // depends on the calendar app.
            intent.putExtra("url", url);
        }

        if (allDay) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }

        Intent chooserIntent = Intent.createChooser(intent, StringUtils.getLocalisableString(R.string.add_to_calendar));
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    private URL internalURLForUri(Uri uri) {
        if (this.basePath != null) {
            // Accepts only content URIs with this instance's authority and appends the URI path to
            // basePath, e.g. /img/a.jpg gives /data/x/files/img/a.jpg.
            if ("content".equals(uri.getScheme()) && authority().equals(uri.getHost())) {
                String path = basePath + uri.getPath();
                return FileUtils.fileURLWithPath(path);
            }
        }
        return null;
    }

    private boolean canShareURL(URL url) {
        return whiteList.contains(url);
    }

    private String authority() {
        return authority;
    }
}
