/*
 * Static, process-wide registry that routes posted notifications to observer methods looked up by
 * reflection. addObserver resolves a method on the observer's class and appends an entry holding
 * the observer, that method, and optional name and sender filters. postNotification walks the
 * table and invokes every entry whose filters accept the notification, in registration order.
 * removeObserver deletes the entries that match an observer and optional name and sender. Two
 * counters track whether a post is under way, so that adding or removing during a post works on a
 * fresh clone while the running loop keeps iterating the list it started with.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NotificationCenter {
    /**
     * While a post is in progress this list is replaced by a clone before any change, never
     * changed in place, so the for-each in postNotification cannot fail on concurrent
     * modification.
     */
    private static ArrayList<DispatchEntry> dispatchTable = new ArrayList();

    // Decremented when we complete sending a notification
    private static int activeTableVersion = 0;

    // It's set to zero after notifying the last observer
    private static int clonedTableVersion = 0;


    /**
     * One registration: the receiver, the reflected method to call, and optional name and sender
     * filters.
     */
    private static class DispatchEntry {
        private Object observer;
        private Method method;
        private String name;
        private Object sender;

        private DispatchEntry(Object observer, Method method, String name, Object sender) {
            this.observer = observer;
            this.method = method;
            this.name = name;
            this.sender = sender;
        }

        private void invoke(Notification notification) {
            // A method that takes no parameters is called without the notification; otherwise the
            // notification is its single argument.
            if (method.getParameterTypes().length == 0) {
                Dispatch.invokeMethod(method, observer);
            } else {
                Dispatch.invokeMethod(method, observer, notification);
            }
        }

        /**
         * A null name or sender in the entry acts as a wildcard; the sender is compared by
         * identity, the name by equals.
         */
        private boolean matches(Notification notification) {
            if (name != null) {
                if (!name.equals(notification.name())) return false;
            }
            if (sender != null) {
                Object nsender = notification.object();
                if (sender != nsender) return false;
            }
            return true;
        }

        /**
         * Used for removal, so the filter roles are reversed: the observer must be the same
         * object, and a null name or sender here matches any entry, so removeObserver(obs, null,
         * null) drops every entry for obs.
         */
        private boolean matches(Object oobserver, String oname, Object osender) {
            if (observer != oobserver) return false;
            if (oname != null && !oname.equals(name)) return false;
            if (osender != null && osender != sender) return false;
            return true;
        }
    }

    public static void addObserver(Object observer, String actionName, String notificationName, Object notificationSender) {
        Method method = Dispatch.method(observer.getClass(), actionName, Notification.class, true);

        cloneTableIfIterating();

        DispatchEntry e = new DispatchEntry(observer, method, notificationName, notificationSender);
        dispatchTable.add(e);
    }

    private static void cloneTableIfIterating() {
        // If we are iterating over table indices
        // iterate over the clone instead so we don't miss anything
        if (activeTableVersion != clonedTableVersion) {
            dispatchTable = (ArrayList) dispatchTable.clone();
            clonedTableVersion = activeTableVersion;
        }
    }

    public static void postNotification(String name, Object object) {
        postNotification(name, object, null);
    }

    public static void postNotification(String name, Object object, Dictionary userInfo) {
        Notification notification = new Notification(name, object, userInfo);

        try {
            // Raised before the loop so that any add or remove made by an observer callback sees a
            // post in progress and clones first.
            activeTableVersion++;

            for (DispatchEntry e: dispatchTable) {
                if (e.matches(notification)) {
                    e.invoke(notification);
                }
            }
        } finally {
            // Done in finally so that an observer throwing cannot leave the counter raised, which
            // would make every later change clone needlessly.
            activeTableVersion--;
            // Once no post is running, both counters are zero again, so changes edit the table in
            // place.
            if (activeTableVersion == 0) clonedTableVersion = 0;
        }
    }

    public static void removeObserver(Object observer, String notificationName, Object sender) {
        cloneTableIfIterating();

        int i = dispatchTable.size();

        // Walks from the end so that removing index i does not shift entries still to be visited.
        while (i-- > 0) {
            DispatchEntry e = dispatchTable.get(i);
            if (e.matches(observer, notificationName, sender)) {
                dispatchTable.remove(i);
            }
        }
    }
}
