/*
 * Static helpers that connect the app's view-controller activities to Android services. Requests
 * to show a screen go through startViewController, which takes the top activity (or else the
 * application context) and hands an intent to ViewControllerHelper. It retries on the main looper
 * while another presentation is under way, or goes through the document picker first when nothing
 * is on screen. The launcher icon and the preview flag are read once from package meta-data and
 * cached in static fields. Notifications use one fixed channel and send their taps as broadcasts
 * to AppReceiver, and the shared ParcelableIntentExtra stack and map are checked for lost or
 * mismatched objects and can be cleared.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppReceiver;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class PPAppUtils {

    /**
     * Cached launcher icon resource id, null until the first lookup made with a context either
     * succeeds or fails with NameNotFoundException.
     */
    private static Integer applicationIcon;
    /**
     * Cached preview flag; null means not read yet, and after the first read it stays true or
     * false for the life of the process.
     */
    private static Boolean isPreviewApplication;

    public static void addViewController(final Intent intent) {

        // When no view controller is on top, the delegate first returns to the document picker and
        // the intent is started from its callback, so the new screen opens above the picker.
        ViewController vc = Application.topViewController();
        if (vc != null) {
            startViewController(intent);
        }
        else {
            ((AppDelegate)Application.delegate()).returnToDocumentPicker(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController arg) {
                    startViewController(intent);
                }
            });
        }
    }

    public static int applicationIcon() {

        if (applicationIcon == null) {
            Context context = Application.context();
            // A null context returns the library launcher icon without caching it, so a later call
            // made with a context still reads the real icon.
            if (context == null) {
                return R.mipmap.ic_launcher;
            }
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                applicationIcon = ai.icon;
            } catch (PackageManager.NameNotFoundException e) {
                applicationIcon = R.mipmap.ic_launcher;
            }
        }
        return applicationIcon;
    }

    /**
     * Builds an activity PendingIntent that opens AppViewController with the URL as its data;
     * FLAG_ONE_SHOT lets it be sent only once.
     */
    public static PendingIntent deepLinkPendingIntent(String url) {
        Intent i = new Intent(Application.context(), AppViewController.class);
        i.setData(Uri.parse(url));
        return PendingIntent.getActivity(Application.context(), 0, i, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Formats the activity stack for diagnostics; for example a live reference, a cleared
     * reference and a null entry give "[MyActivity@1a2b, null, (null)]", because a cleared
     * WeakReference prints "null" while a missing one prints "(null)".
     */
    private static String getActivityStackString() {
        String stackString = "";
        for (WeakReference<Activity> item : Application.activityStack) {
            if (!stackString.equals(""))
                stackString += ", ";
            stackString += item != null ? item.get() : "(null)";
        }
        stackString = "[" + stackString + "]";
        return stackString;
    }

    /**
     * Returns the meta-data value only when it is stored as a String; numeric or boolean values,
     * and a missing package, give null.
     */
    public static String getApplicationMetaData(String key) {
        try {
            Context context = Application.context();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData.get(key) instanceof String)
                return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return null;
    }

    /**
     * Always returns the fixed "status_updates" id; on Android O and later it first registers that
     * channel at low importance, because notifications posted there need the channel to exist.
     */
    public static String getNotificationChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // The user-visible name of the channel.
                String name = PPStringUtils.get(R.string.pugpig_notification_channel_name_status_updates);
                // Falls back to an English name when the localized string resolves to null or
                // empty.
                if (TextUtils.isEmpty(name)) {
                    name = "Status updates";
                }

                NotificationChannel mChannel = new NotificationChannel("status_updates", name, NotificationManager.IMPORTANCE_LOW);
                // Configure the notification channel.
                mChannel.setDescription(PPStringUtils.get(R.string.pugpig_notification_channel_description_status_updates));
                // Creating a channel whose id already exists adds no second channel; it only
                // refreshes the name and description.
                mNotificationManager.createNotificationChannel(mChannel);
            }
            return "status_updates";
        } else {
            return "status_updates";
        }


    }

    public static Intent getViewControllerIntent(ViewLauncher launcher) {
        Context context = Application.context();
        Intent intent = ViewControllerHelper.getIntent(launcher, context);

        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void handleRestartingFromCrash() {
        Activity topActivity = Application.topActivity();
        if (topActivity != null) {
            Intent mainIntent = topActivity.getIntent();
            ParcelableIntentExtra initMethod = ViewControllerHelper.getIntentExtra(mainIntent, "initMethod");
            // The extra is present but its object is null, which happens when the
            // ParcelableIntentExtra map no longer holds the key written into the intent, for
            // example after the process was recreated; the app then restarts at the splash screen.
            if (initMethod != null && initMethod.object() == null) {
                // looks like we should restart as we have lost all our memory
                // causing us to forget model objects.
                ((AppDelegate)Application.delegate()).showSplashScreen();
            }
        }
    }

    /**
     * Returns true when the intent carries an initMethod Method whose declaring class differs from
     * the intent's target component, and logs an analytics event with the intent stack, map and
     * activity stack; an intent with no Method, or with a matching one, gives false. When a Method
     * is present the intent must name an explicit component.
     */
    static boolean hasInvalidIntent(Context context, Intent mainIntent) {
        ComponentName recv = mainIntent.getComponent();
        Method m = null;
        ParcelableIntentExtra initMethod = ViewControllerHelper.getIntentExtra(mainIntent, "initMethod");
        if (initMethod != null && initMethod.object() != null) {
            m = (Method)initMethod.object();
        }
        if (m != null) {
            // Compares a canonical name with a component class name; for example a Method declared
            // on a nested class gives "Outer.Inner" while the component uses "Outer$Inner", and
            // that counts as a mismatch.
            if (!m.getDeclaringClass().getCanonicalName().equals(recv.getClassName())) {
                KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat("INVALID INTENT: context: %s\nintentStack: %s\nintentMap: %s\nactivityStack: %s\nExpected receiver of type %s, but got %s", context, ParcelableIntentExtra.intentStack, ParcelableIntentExtra.hashMap, getActivityStackString(), m, recv.getClassName()));
                return true;
            }
        }
        return false;
    }

    public static boolean isAppDomainHttpDeeplink(Uri data) {
        // Only URIs whose scheme starts with "http" go on to the package query; a null URI or any
        // other scheme returns false without querying.
        if (data == null || data.getScheme() == null || !data.getScheme().startsWith("http"))
            return false;

        Intent intent = new Intent();
        // Clearing the component and the type keeps the intent implicit, so the ACTION_VIEW query
        // is matched against intent filters rather than one named class; the result is true when
        // AppViewController is among the matches.
        intent.setComponent(null);
        intent.setDataAndType(data, null);
        intent.setAction("android.intent.action.VIEW");

        List<ResolveInfo> list = Application.context().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo.name.equals("com.altero.pugpig.products.AppViewController")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPreviewApplication() {
        if (isPreviewApplication == null) {
            // Set to false before the lookup, so a missing package or an absent key still caches a
            // definite answer and is not looked up again.
            isPreviewApplication = Boolean.FALSE;
            try {
                Context context = Application.context();
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Object isPreview = ai.metaData.get("com.altero.ispreviewapplication");
                // Only a Boolean value counts; a string "true" in the meta-data leaves the flag
                // false.
                if (isPreview != null && isPreview instanceof Boolean) {
                    isPreviewApplication = (Boolean) isPreview;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no action - false by default.
            }
        }
        return isPreviewApplication;
    }

    public static String packageName() {
        try {
            // Any failure, including a null context, returns the placeholder text instead of
            // throwing.
            return Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0).packageName;
        } catch (Exception e) {
            return "Unspecified Package";
        }
    }

    public static void registerProtocolHandler(String protocol) {
        Application.registerProtocolHandler(protocol, PugpigStreamHandler.class);
    }

    /**
     * Clears the shared intent stack and object map; a ParcelableIntentExtra read afterwards from
     * an existing intent restores a null object.
     */
    public static void resetParcelableIntentExtra() {
        ParcelableIntentExtra.hashMap.clear();
        ParcelableIntentExtra.intentStack.clear();
    }

    public static void showNotification(int kind, String contentTitle, String contentText, String bigText, Uri data) {
        showNotification(kind, contentTitle, contentText, bigText, data, null);
    }

    /**
     * Posts the notification with kind as its id, so a later call with the same kind replaces the
     * earlier notification. A tap broadcasts the data and extras to AppReceiver instead of opening
     * an activity directly.
     */
    public static void showNotification(int kind, String contentTitle, String contentText, String bigText, Uri data, Bundle extras) {
        PPLog.Log("PPAppUtils: showNotification: %s | %s | %s | %s | %s | %s", kind, contentTitle, contentText, bigText, data, extras);

        Context context = Application.context();
        // Without an application context nothing is posted.
        if (context == null) return;

        String channelId = getNotificationChannelId(context);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                applicationIcon());

        // Send intent to receiver
        Intent intent = new Intent(context, AppReceiver.class);
        intent.setData(data);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in extras share
        // one PendingIntent, and the latest call replaces its extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(Application.context(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // setDefaults(0) turns off the default sound, vibration and lights; colorForKey is given
        // -1 as its fallback when the theme has no PrimaryColor.
        mBuilder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.notificationicon)
                .setLargeIcon(icon)
                .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", -1))
                .setCategory("service")
                .setDefaults(0)
                .setAutoCancel(true)
                .setContentIntent(pIntent);

        // Expanded text is set only for a non-empty bigText; otherwise only the collapsed title
        // and text are shown.
        if (bigText != null && !bigText.isEmpty()) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        }

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            // Builds the notification and issues it.
            mNotifyMgr.notify(kind, mBuilder.build());
        }
    }

    public static void startAppService(Uri uri) {
        PPLog.Log("PPAppUtils: startAppService: %s", uri);
        // Send intent to action service
        Intent intent = new Intent(Application.context(), AppService.class);
        intent.setData(uri);
        AppService.enqueueWork(Application.context(), intent);
    }

    private static void startViewController(Intent intent) {

        // Uses the top activity when there is one, so the new screen joins its task; otherwise
        // falls back to the application context and logs the extras.
        Context context = Application.topActivity();
        if (context == null) {
            context = Application.context();
            PPLog.Log("PPAppUtils: startViewController: context %s %s", context, intent != null ? intent.getExtras() : null);
        }
        ViewControllerHelper.presentViewController(context, intent);
    }

    public static void startViewController(ViewLauncher launcher) {

        // Turns the launcher into an intent (adding NEW_TASK when needed) and presents it.
        Intent initMethod = getViewControllerIntent(launcher);
        startViewController(initMethod);
    }

    public static void startViewController(final Class<? extends ViewController> viewController) {

        startViewController(viewController, null, null);
    }

    public static void startViewController(final Class<? extends ViewController> viewController, RunnableWith<? extends ViewController> load) {

        // Uses the same callback for the first load and for showing a controller that is already
        // on top again.
        startViewController(viewController, load, load);
    }


    // only starts the viewcontroller if we're not already on that viewcontroller, and calls viewWillAppear
    // if we are already on that view controller
    public static void startViewController(final Class<? extends ViewController> viewController, RunnableWith<? extends ViewController> load, RunnableWith<? extends ViewController> viewWillAppear) {

        ViewController topVC = Application.topViewController();
        // With no controller on top, the process exits if there is no context at all; otherwise a
        // fresh instance is launched with load attached to its launcher.
        if (topVC == null) {

            if (Application.context() == null) {
                PPLog.Log("Could not present activity %s as no context was available. Terminating.", viewController.toString());
                System.exit(0);
                return;
            }

            ViewLauncher launcher = ViewLauncher.launcherForClass(viewController);
            if (load != null) {
                launcher.onLoad((RunnableWith<ViewController>) load);
            }
            startViewController(launcher);
        }
        else {
            // we are already presenting something - try again shortly
            if (ViewControllerHelper.isPresenting) {
                // While ViewControllerHelper reports a presentation in progress, the same request
                // is posted again to the main looper after 10 ms, and this repeats until the
                // request can go ahead.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startViewController(viewController, load, viewWillAppear);
                    }
                }, 10);
                return;
            }

            // check to see if we're already on the viewcontroller being requested
            if (topVC.getClass() == viewController) {
                // Only an exact class match counts, so a subclass of the requested class on top is
                // treated as different and gets a new instance; on a match the viewWillAppear
                // callback runs before topVC.viewWillAppear().
                if (viewWillAppear != null) {
                    ((RunnableWith) viewWillAppear).run(topVC);
                }
                topVC.viewWillAppear();
                return;
            }

            // A different controller is on top, so a new instance is launched over it, with load
            // handed to the launcher.
            ViewLauncher launcher = ViewLauncher.launcherForClass(viewController);
            if (load != null) {
                launcher.onLoad((RunnableWith<ViewController>) load);
            }
            startViewController(launcher);
        }
    }

    public static String versionName() {
        try {
            return Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "Unspecified Version";
        }
    }

}
