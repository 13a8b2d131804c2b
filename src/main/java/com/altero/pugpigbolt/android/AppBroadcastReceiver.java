/*
 * Routes in-process events, named by the Action enum, through LocalBroadcastManager to callbacks.
 * register turns the keys of a callback map into prefixed action strings on one IntentFilter and
 * registers a new receiver for them; sendBroadcast posts an Intent with the same prefixed action
 * and an optional Bundle; onReceive strips the prefix, maps the name back to an Action and runs
 * that callback. The returned receiver keeps its context so unregister can remove it later.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess","unused"})
public class AppBroadcastReceiver extends BroadcastReceiver {
    private static final String ACTION_PREFIX = "com.altero.pugpigbolt.broadcast.";
    private static final String DATA_MSG = "message";

    public enum Action { AppIsReady, EditionUpdate, StoryMarkedRead, SavedTimelineUpdated, SessionExpired, AuthorisationUpdated, ApplicationForegrounded, TextSizeChanged }

    private Map<Action, IRunnableWith<Bundle>> actions = new HashMap<>();
    private Context context = null;

    // Single-action form: the pair is wrapped in a one-entry map and registered the same way.
    public static AppBroadcastReceiver register(Context context, Action action, IRunnableWith<Bundle> runnable) {

        Map<Action, IRunnableWith<Bundle>> map = new HashMap<>();
        map.put(action, runnable);

        return register(context, map);
    }

    public static AppBroadcastReceiver register(Context context, Map<Action, IRunnableWith<Bundle>> actions) {
        final AppBroadcastReceiver receiver = new AppBroadcastReceiver();

        receiver.context = context;
        receiver.actions = actions;

        // The filter is created from the first action and each further action is added to it; an
        // empty map leaves it null, which is rejected below.
        IntentFilter filter = null;
        for (Action action : actions.keySet()) {
            if (filter == null) { filter = new IntentFilter(ACTION_PREFIX+action.toString()); }
            else                { filter.addAction(ACTION_PREFIX+action.toString()); }
        }

        if (filter == null) {
            throw new RuntimeException("Must provide at least one action");
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public static void sendBroadcast(LocalBroadcastManager manager, Action action, Bundle msg) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX+action.toString());
        // With a null msg no extra is added, so the callback receives null from getBundleExtra.
        if (msg != null) intent.putExtra(DATA_MSG, msg);
        manager.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // Removing the prefix leaves the enum constant's name, e.g.
            // "com.altero.pugpigbolt.broadcast.EditionUpdate" becomes "EditionUpdate"; the filter
            // admits only prefixed Action names, so valueOf can resolve it.
            final String action = intent.getAction().replace(ACTION_PREFIX, "");
            final IRunnableWith<Bundle> runnable = actions.get(Action.valueOf(action));

            if (runnable != null) {
                runnable.run(intent.getBundleExtra(DATA_MSG));
            }
        }
    }

}
