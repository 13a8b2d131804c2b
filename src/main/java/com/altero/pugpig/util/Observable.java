/*
 * Declares a key-value observing contract and ObservationManager, a per-object helper that carries
 * it out. Observers register for a key with option bits. The owner calls willChangeValueForKey
 * before changing a value and didChangeValueForKey after it. The manager keeps one KeyDetails per
 * key: willChange reads the old value through a reflected getter if any observer asked for it and
 * reports to observers that chose OptionPrior; didChange reads the new value if needed and reports
 * to every observer, newest first. Each report goes through the observer's public
 * observeValueForKeyPath(String, Object, Dictionary, Object) method, and observer lists are cloned
 * when changed mid-report, as in NotificationCenter.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public interface Observable {
    /**
     * Option bits are combined with OR; for example OptionNew | OptionOld is 3 and asks for both
     * values in the change dictionary.
     */
    public static final int OptionNew = 0x00000001;
    public static final int OptionOld = 0x00000002;
    public static final int OptionInitial = 0x00000004;
    public static final int OptionPrior = 0x00000008;

    /**
     * Keys of the change Dictionary passed to observeValueForKeyPath.
     */
    public static final String ChangeNewKey = "new";
    public static final String ChangeOldKey = "old";
    public static final String ChangeNotificationIsPriorKey = "notificationIsPrior";

    public void addObserver(Object observer, String keyPath, int options, Object context);

    public void didChangeValueForKey(String key);

    public void removeObserver(Object observer, String keyPath);

    public void willChangeValueForKey(String key);

    public static class ObservationManager {
        /**
         * One registration, with the observer's options, its context, and the reflected callback.
         */
        private static class Observer {
            /**
             * Static and keyed by class, so the reflective lookup runs once per observer class for
             * all managers.
             */
            private static HashMap<Class, Method> cachedObserveMethods = new HashMap();

            private Object observer;
            private int options;
            private Object context;
            private Method method;

            private Observer(Object observer, int options, Object context) {
                this.observer = observer;
                this.options = options;
                this.context = context;

                try {
                    Class jc = observer.getClass();
                    method = cachedObserveMethods.get(jc);
                    if (method == null) {
                        // getMethod finds only public methods, inherited ones included; if the
                        // method is absent, the checked exception becomes a NoSuchMethodError, so
                        // registration itself fails.
                        method = jc.getMethod(
                                "observeValueForKeyPath",
                                String.class,
                                Object.class,
                                Dictionary.class,
                                Object.class);
                        // Allows the call to succeed even when the observer's class is not public.
                        method.setAccessible(true);
                        cachedObserveMethods.put(jc, method);
                    }
                } catch (NoSuchMethodException e) {
                    throw new java.lang.NoSuchMethodError(e.getMessage());
                }
            }

            private void report(String key, Object object, boolean preReports, Object oldValue, Object newValue) {
                Dictionary changes;

                // The change Dictionary is null only for a post-change report to an observer whose
                // options are 0. Example: options OptionOld | OptionPrior (10) give a prior report
                // of {old, notificationIsPrior: true} and a post report of {old}.
                if (preReports || options != 0) {
                    changes = new Dictionary();
                    if ((options & OptionOld) != 0) {
                        changes.setObject(oldValue, ChangeOldKey);
                    }
                    // The new value is never put into a prior report, since it is not known yet.
                    if (!preReports && (options & OptionNew) != 0) {
                        changes.setObject(newValue, ChangeNewKey);
                    }
                    if (preReports) changes.setBool(true, ChangeNotificationIsPriorKey);
                } else {
                    changes = null;
                }

                // Arguments follow the callback's parameter order: key, observed object, change
                // Dictionary, registration context.
                Dispatch.invokeMethod(method, observer, key, object, changes, context);
            }
        }

        /**
         * Per-key state: the getter, the observer lists, and the old value carried from willChange
         * to didChange.
         */
        private static class KeyDetails {
            /**
             * Reads the key's current value from the observed object, with no arguments.
             */
            private Method method;

            /**
             * Observer lists are cloned when they are modified during
             * iteration, so observers may add or remove observers while
             * being notified.
             */
            private ArrayList<Observer> preObservers = new ArrayList();
            private ArrayList<Observer> postObservers = new ArrayList();
            /**
             * Each list has its own active/cloned counter pair, with the same meaning as in
             * NotificationCenter.
             */
            private int activePreObserversVersion;
            private int activePostObserversVersion;
            private int clonedPreObserversVersion;
            private int clonedPostObserversVersion;

            /**
             * Flags indicating whether we need to request the old/new
             * value for observers, along with objects holding the value
             */
            private boolean needOldValue = false;
            private boolean needNewValue = false;
            /**
             * Set in willChange and cleared in didChange, so the calls must come in pairs for the
             * old value to reach post-change reports.
             */
            private Object oldValue;

            private KeyDetails(Object o, String key) {
                // Resolved once, when the first observer registers for this key.
                method = Dispatch.method(o.getClass(), key, null, false);
            }

            private void addObserver(Observer observer) {
                cloneObserversIfIterating();

                // Only observers with OptionPrior are told before the change; every observer is
                // told after it.
                if ((observer.options & Observable.OptionPrior) != 0) {
                    preObservers.add(observer);
                }

                // Every observer is added to the *beginning* of postObservers,
                // so post-change notifications go out in reverse install order

                postObservers.add(0, observer);
                // Registration only ever turns these flags on; removeObserver recomputes them from
                // the observers that remain.
                needOldValue |= (observer.options & Observable.OptionOld) != 0;
                needNewValue |= (observer.options & Observable.OptionNew) != 0;
            }

            private void cloneObserversIfIterating() {
                if (activePreObserversVersion != clonedPreObserversVersion) {
                    preObservers = (ArrayList) preObservers.clone();
                    clonedPreObserversVersion = activePreObserversVersion;
                }

                if (activePostObserversVersion != clonedPostObserversVersion) {
                    postObservers = (ArrayList) postObservers.clone();
                    clonedPostObserversVersion = activePostObserversVersion;
                }
            }

            private void didChangeValue(String key, Object object) {
                Object newValue = null;

                // The getter is called only when some observer asked for the new value; otherwise
                // null is reported.
                if (needNewValue) newValue = getValue(object);

                try {
                    activePostObserversVersion++;
                    for (Observer observer: postObservers) observer.report(key, object, false, oldValue, newValue);
                } finally {
                    activePostObserversVersion--;
                    if (activePostObserversVersion == 0) clonedPostObserversVersion = 0;
                    // Cleared in finally so that an old value cannot leak into the next change,
                    // even if an observer throws.
                    oldValue = null;
                }
            }

            private Object getValue(Object object) {
                Object newValue = Dispatch.invokeMethod(method, object);
                return newValue;
            }

            private void removeObserver(Object observer) {
                cloneObserversIfIterating();

                boolean needOldValueNext = false;
                boolean needNewValueNext = false;

                // Every registration is in postObservers, so scanning it finds all of them;
                // matching is by observer identity alone, so every registration of that observer
                // for this key is removed.
                for (int i = 0; i < postObservers.size(); i++) {
                    Observer o = postObservers.get(i);
                    if (o.observer == observer) {
                        // The post-decrement keeps i on the element that slid into the freed slot.
                        postObservers.remove(i--);
                        // Does nothing if the registration was not in the prior list.
                        preObservers.remove(o);
                    } else {
                        needOldValueNext |= (o.options & Observable.OptionOld) != 0;
                        needNewValueNext |= (o.options & Observable.OptionNew) != 0;
                    }
                }

                if (postObservers.size() == 0) {
                    needOldValueNext = needNewValueNext = false;
                }

                // Flags now reflect only the remaining observers, so values stop being read when
                // no one needs them.
                needOldValue = needOldValueNext;
                needNewValue = needNewValueNext;
            }

            private void willChangeValue(String key, Object object) {
                if (needOldValue) {
                    oldValue = getValue(object);
                } else {
                    // Cleared so that a value from an unpaired earlier willChange is not reported.
                    oldValue = null;
                }

                try {
                    activePreObserversVersion++;
                    for (Observer observer: preObservers) {
                        observer.report(key, object, true, oldValue, null);
                    }
                } finally {
                    activePreObserversVersion--;
                    if (activePreObserversVersion == 0) clonedPreObserversVersion = 0;
                }
            }
        }

        /**
         * The observed object, passed to getters and to every report.
         */
        private Object object;
        /**
         * Filled lazily; entries are never removed, even after their last observer goes.
         */
        private HashMap<String, KeyDetails> keys = new HashMap<String, KeyDetails>();

        public ObservationManager(Object o) {
            object = o;
        }

        public void addObserver(Object observer, String key, int options, Object context) {
            // Creating KeyDetails here resolves the key's getter at first registration.
            if (!keys.containsKey(key)) {
                keys.put(key, new KeyDetails(object, key));
            }

            KeyDetails details = keys.get(key);
            details.addObserver(new Observer(observer, options, context));
        }

        public void didChangeValueForKey(String key) {
            // Changes to keys that were never observed are ignored without reading any value.
            if (keys.containsKey(key)) {
                KeyDetails details = keys.get(key);
                details.didChangeValue(key, object);
            }
        }

        public void removeObserver(Object observer, String key) {
            // The key must have been observed before; otherwise details is null and the call
            // throws NullPointerException.
            KeyDetails details = keys.get(key);
            details.removeObserver(observer);
        }

        public void willChangeValueForKey(String key) {
            if (keys.containsKey(key)) {
                KeyDetails details = keys.get(key);
                details.willChangeValue(key, object);
            }
        }
    }
}
