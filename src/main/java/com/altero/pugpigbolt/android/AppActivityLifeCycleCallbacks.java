package com.altero.pugpigbolt.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * Derives app foreground/background from resumed minus paused activities, reporting each change on
 * the main looper after a 2 s delay so quick activity switches are not seen as leaving the app.
 */
public class AppActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private long suppressEventsUntilMs = 0;
    private int foregroundActivityCount = 0;

    private static class ForegroundHandler extends Handler {
        final static String KEY = "fg";

        final IRunnableWith<Boolean> onAppForegroundChange;
        boolean isForeground = false;
        ForegroundHandler(IRunnableWith<Boolean> badge) {
            super(Looper.getMainLooper());
            onAppForegroundChange = badge;
        }

        public void handleMessage(Message msg) {
            if (onAppForegroundChange != null) {
                final boolean isFg = msg.getData().getBoolean(KEY);
                // Only a change of state reaches the callback; a repeated message with the same
                // value is dropped.
                if (isForeground != isFg) {
                    isForeground = isFg;
                    App.getLog().i("App %s", (isForeground ? "foregrounded":"backgrounded"));
                    onAppForegroundChange.run(isForeground);
                }
            }
        }
    }

    private final Handler handler;
    public AppActivityLifeCycleCallbacks(IRunnableWith<Boolean> onAppForegroundChange) {
        handler = new ForegroundHandler(onAppForegroundChange);
    }

    @Override
    public void onActivityCreated(@NonNull final Activity activity, final Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(final @NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(final @NonNull Activity activity) {
        App.setTopmostActivity(activity);
        App.setForegroundActivity(activity);

        // WebLoginRepository chrome customtabs in auth. These cause Resume/Pause events
        // to be fired while the login flow is occurring, so suppress these. If
        // activity launches more than one as part of authorization dialog flow might
        // want to move to something more generic
        if (activity instanceof WebLoginProviderManagementActivity) {
            // Resume and pause of this login activity both open a 2 s window in which counting
            // continues but no message is posted.
            suppressEventsUntilMs = System.currentTimeMillis() + 2000;
        }
        // Moving between activities pauses one before resuming the next, so the count briefly
        // drops to 0 before returning to 1.
        postMessage(++foregroundActivityCount);
    }

    @Override
    public void onActivityPaused(final @NonNull Activity activity) {
        App.setForegroundActivity(null);

        // See above
        if (activity instanceof WebLoginProviderManagementActivity) {
            suppressEventsUntilMs = System.currentTimeMillis() + 2000;
        }

        postMessage(--foregroundActivityCount);
    }

    @Override
    public void onActivityStopped(final @NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(final @NonNull Activity activity, final @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(final @NonNull Activity activity) {
    }

    private void postMessage(int count) {
        // Messages built with new Message() have what 0, so this cancels any pending report and
        // only the latest state within 2 s is delivered.
        handler.removeMessages(0);

        // If events are being suppresed (e.g. for CCTs being shown in auth flow)
        // then just tick the count but send no messages.
        // Otherwise post a message to handler to handle in a couple of seconds -- if the
        // user has genuinely left the app then this will fire -- if (on the other hand)
        // they are just switching between activities (e.g. in order to deal with external web content)
        // another event will be posted before this message gets processed and this one will be
        // removed before it's ever handled.
        if (System.currentTimeMillis() > suppressEventsUntilMs) {
            suppressEventsUntilMs = 0;

            final Message msg = new Message();
            // Example: pause (count 0) then resume (count 1) within 2 s; the false message is
            // removed and only true is delivered, which matches the current state, so no callback
            // runs.
            msg.getData().putBoolean(ForegroundHandler.KEY, count > 0);
            handler.sendMessageDelayed(msg, 2000);
        }
    }

}
