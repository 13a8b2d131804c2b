/*
 * Holds the audio player's process-wide static configuration and hands it to the rest of the
 * player. Whether setUp has run, seen as a non-null applicationContextDelegate, decides where the
 * context, id, preferences, locale and analytics getters read from. Before setUp they use the App
 * and BoltBundle statics, and after it they use the delegate and the values passed in. The UI
 * listener and notification delegate start as the built-in defaults below and are swapped by
 * setUIEventListener and setUp.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Size;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.ServiceNotificationDelegate;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.Locale;

/**
 * All members are static, so one configuration is shared by every caller in the process.
 */
public class PugpigAudioPlayer {

    /**
     * Set only by setUp, and read by getApplicationId only once a delegate is set, so before setUp
     * getApplicationId never returns this default.
     */
    public static String applicationId = "";

    /**
     * Null until setUp runs; every delegate-or-App getter below tests it, and nothing here clears
     * it again.
     */
    private static ContextDelegate applicationContextDelegate;

    // Default no-op analytics, replaced via setAnalyticsManager()
    private static AudioPlayerAnalytics analyticsManager = new AudioPlayerAnalytics() {
        @Override
        public void trackAudioOfflineToggle(boolean toggleState) {

        }

        @Override
        public void trackAudioSkipNext(AudioItem audioItem, long progressPosition, long progressLength) {

        }

        @Override
        public void trackAudioSkipPrevious(AudioItem audioItem, long progressPosition, long progressLength) {

        }

        @Override
        public void trackAudioPlayerAppear(Activity activity) {

        }

        @Override
        public void trackAudioStartedPlaying(AudioItem audioItem, long progressPosition, long progressLength) {

        }

        @Override
        public void trackAudioPlay(AudioItem audioItem, long progressPosition, long progressLength) {

        }

        @Override
        public void trackAudioPause(AudioItem audioItem, long progressPosition, long progressLength) {

        }

        @Override
        public void trackAudioTrackComplete(AudioItem audioItem, long progressLength) {

        }

        @Override
        public void trackAudioAddToQueue(AudioItem audioItem) {

        }

        @Override
        public void trackAudioClear() {

        }
    };

    // Bolt's, which never calls setUp; Products replaces it via setUIEventListener()
    private static UIEventListener uiEventListener = new UIEventListener() {
        @Override
        public Drawable getFallbackAudioViewHolderImage() {
            // These fallback getters return null, so this default listener supplies no fallback
            // images or dialog text.
            return null;
        }

        @Override
        public Drawable getFallbackNowPlayingImage() {
            return null;
        }

        @Override
        public Drawable getFallbackNowPlayingMiniImage() {
            return null;
        }

        @Override
        public String getQueuedHeaderSubtitle(int audioQueueSize, String formattedQueueDuration) {
            return null;
        }

        @Override
        public AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText() {
            return null;
        }

        @Override
        public AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText() {
            return null;
        }

        @Override
        public PendingIntent getAudioNotificationPendingIntent() {
            // Tapping the playback notification opens the audio player activity through its
            // pending intent.
            return AudioPlayerActivity.getPendingIntent();
        }

        @Override
        public void retrieveBitmapFromUri(String audioBitmapUrl, Size imageSize, RunnableWith<Bitmap> loadAudioImageCallback) {
            // The callback receives the drawable's bitmap, or null when the bundle yields no
            // drawable, so callers must accept a missing image.
            BoltBundle.activeBundle.getBitmapDrawable(audioBitmapUrl, imageSize, drawable -> loadAudioImageCallback.run(drawable != null ? drawable.getBitmap() : null));
        }

        @Override
        public void onOpenAudioPlayer(Context context) {

        }

        @Override
        public void handleUrl(Context context, String url) {
            // Parses the string into a Uri and routes it through the app's deep link handling with
            // the flag false.
            App.handleDeepLink(context, Uri.parse(url), false);
        }

        @Override
        public void onPlaybackRateUpdated(MaterialButton playbackRateButton, float playbackRate) {

        }

        @Override
        public void onAudioPlayerCreated(AudioPlayerFragment audioPlayerFragment) {

        }

        @Override
        public void onMiniAudioPlayerCreated(MiniAudioPlayerFragment miniAudioPlayerFragment) {

        }

        @Override
        public void onQueueHeaderCreated(QueueHeaderViewHolder viewHolder) {

        }

        @Override
        public void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder viewHolder) {

        }

        @Override
        public void onQueuedAudioCreated(AudioViewHolder viewHolder) {

        }

        @Override
        public void onHistoryHeaderCreated(HistoryHeaderViewHolder viewHolder) {

        }

        @Override
        public void onHistoryAudioCreated(AudioViewHolder viewHolder) {

        }

        @Override
        public void onActionsBottomSheetCreated(AudioActionsBottomSheet bottomSheet) {

        }

        @Override
        public void onActionsPopupCreated(AudioActionsPopupWindow popupWindow) {

        }
    };

    // Bolt's; Products gives its own to setUp()
    private static ServiceNotificationDelegate serviceNotificationDelegate = new ServiceNotificationDelegate() {
        @Override
        public Bitmap getFallbackImage() {
            // Decodes the bundled fallback drawable again on every call; nothing here caches the
            // bitmap.
            return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.fallback_audio_image);
        }

        @Override
        public String getDownloaderChannelName() {
            // Channel names are looked up as localisable string resources on each call.
            return StringUtils.getLocalisableString(R.string.notification_channel_name_audio_downloader);
        }

        @Override
        public String getAudioPlayerChannelName() {
            return StringUtils.getLocalisableString(R.string.notification_channel_name_audio_player);
        }

        @Override
        public int getSmallIcon() {
            return R.drawable.notification_icon;
        }
    };

    public static AudioPlayerAnalytics getAnalyticsManager() {
        // Before setUp this ignores the analyticsManager field, even after setAnalyticsManager,
        // and returns App's analytics; after setUp it returns the field, which stays the no-op
        // unless replaced.
        return applicationContextDelegate != null ? analyticsManager : App.getAnalytics();
    }

    public static String getApplicationName() {
        Context context = getContext();

        // Null when neither the delegate nor App can provide a context.
        if (context == null) {
            return null;
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();

        int stringId = applicationInfo.labelRes;

        // labelRes is 0 when the label was given as a literal, which nonLocalizedLabel then holds;
        // otherwise the string resource is resolved through the context.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static Context getContext() {
        // The delegate is asked on every call, so nothing here caches the Context.
        return applicationContextDelegate != null ? applicationContextDelegate.getContext() : App.getContext();
    }

    /** The id that names the player's files and channels: Products' from setUp, else Bolt's */
    public static String getApplicationId() {
        return applicationContextDelegate != null ? applicationId : App.getAppId();
    }

    public static AudioPreferences getAudioPreferences() {
        // After setUp a new AudioPreferences is built over getContext() on each call; before it,
        // App's instance is returned.
        return applicationContextDelegate != null ? new AudioPreferences(getContext()) : App.getAudioPreferences();
    }

    /** The locale that the player formats times in: Bolt's bundle's, else the device's */
    public static Locale getLocale() {
        // After setUp the device default is read on each call, so it follows later locale changes.
        return applicationContextDelegate != null ? Locale.getDefault() : BoltBundle.activeBundle.preferredLocale;
    }

    public static ServiceNotificationDelegate getServiceNotificationDelegate() {
        // setUp assigns its argument as given, so whatever it was passed is what callers get from
        // here.
        return serviceNotificationDelegate;
    }

    public static UIEventListener getUIEventListener() {
        return uiEventListener;
    }

    public static void populateViewWithMiniPlayer(int viewId, FragmentManager supportFragmentManager) {
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // replace removes any fragment already in viewId, so repeated calls leave a single new
        // mini player rather than a stack.
        fragmentTransaction.replace(viewId, new MiniAudioPlayerFragment());
        // commitAllowingStateLoss lets this run after the activity has saved its state, at the
        // cost that the change can be lost when that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public static void setAnalyticsManager(AudioPlayerAnalytics analyticsManager) {
        // Only reads after setUp see this, since getAnalyticsManager ignores the field until a
        // delegate is set.
        PugpigAudioPlayer.analyticsManager = analyticsManager;
    }

    public static void setUIEventListener(UIEventListener uiEventListener) {
        // Applies to all later getUIEventListener calls, whether or not setUp has run.
        PugpigAudioPlayer.uiEventListener = uiEventListener;
    }

    public static void setUp(ContextDelegate contextDelegate, String appId, ServiceNotificationDelegate notificationDelegate) {
        applicationContextDelegate = contextDelegate;
        applicationId = appId;
        serviceNotificationDelegate = notificationDelegate;

        // The fields are assigned first, so if these initialisers call getContext or
        // getApplicationId they already get the values given here instead of App's.
        AudioPlayerCache.initialise();
        AudioDownloadManager.initialise();
    }

    /**
     * Supplies the Context that getContext returns once setUp has run; it is queried afresh on
     * each call.
     */
    public interface ContextDelegate {
        Context getContext();
    }
}
