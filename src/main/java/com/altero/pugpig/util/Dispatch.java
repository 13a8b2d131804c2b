/*
 * Calls a method, named at runtime, on a target object, either after a delay on the caller's
 * Android Handler queue or as soon as possible on the main thread. The method is found by
 * reflection along the target's class hierarchy, and single-argument lookups are cached. Each
 * request becomes an Invocation whose Runnable is posted to a Handler and recorded in a shared
 * list. The list lets the cancel methods remove pending callbacks, and each Runnable removes its
 * own entry after it runs. Handlers come from the main looper, from a per-thread cache keyed to
 * the current looper, or from one lazily started background HandlerThread.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class Dispatch {
    
    /**
     * Pending invocations shared across threads. Entries are added and removed while holding this
     * list's monitor, and the Runnable drops its own entry once it has finished.
     */
    private static final ArrayList<Invocation> invocations = new ArrayList<Invocation>();

    /**
     * Maps a key to a resolved Method. The key joins the class canonical name, the method name,
     * the parameter canonical name (or "#" when there is no argument) and the fullMatch flag.
     */
    private static HashMap<String,Method> cachedMethods = new HashMap<String,Method>();

    private static Handler mainQueue = null;
    private static final Object mainQueueLock = new Object();

    private static Handler globalQueue = null;
    private static final Object globalQueueLock = new Object();

    /**
     * Each looper thread keeps its own Handler here, so it is built once per thread rather than on
     * every call.
     */
    private static final ThreadLocal<Handler> threadQueue = new ThreadLocal<Handler>();

    /**
     * Matches by target identity, not equals. It loops over a clone so that removing entries from
     * the shared list cannot disturb the iteration. Callbacks are removed from the calling
     * thread's queue as returned by currentQueue.
     */
    public static void cancelPreviousPerformRequest(Object target) {
        Handler handler = currentQueue();
        ArrayList<Invocation> invocationsCopy = (ArrayList<Invocation>)invocations.clone();
        for (int i = 0; i < invocationsCopy.size(); i++) {
            Invocation invocation = invocationsCopy.get(i);
            if (invocation.target == target) {
                synchronized (invocations) {
                    handler.removeCallbacks(invocation.runnable);
                    invocations.remove(invocation);
                }
            }
        }
    }
    
    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object object) {
        Handler handler = currentQueue();
        ArrayList<Invocation> invocationsCopy = (ArrayList<Invocation>)invocations.clone();
        for (int i = 0; i < invocationsCopy.size(); i++) {
            Invocation invocation = invocationsCopy.get(i);
            // The target and the argument must be the same instances that were posted, while the
            // method is matched by name only.
            if (invocation.target == target && invocation.selector.getName().equals(selector) && invocation.object == object) {
                synchronized (invocations) {
                    handler.removeCallbacks(invocation.runnable);
                    invocations.remove(invocation);
                }
            }
        }
    }

    public static Handler currentQueue() {
        Looper looper = Looper.myLooper();
        // Threads without a looper, and the main thread, share the main-thread Handler.
        if (looper == null || looper == Looper.getMainLooper())
             return mainQueue();
        Handler handler = threadQueue.get();
        // A new Handler is created when none is cached, or when the cached one is bound to a
        // looper other than the current one.
        if (handler == null || handler.getLooper() != looper) {
            handler = new Handler(looper);
            threadQueue.set(handler);
        }
        return handler;
    }
    
    public static String describeMethod(Class<?> targetClass, String name, Class<?> ... parameterTypes) {
        StringBuilder parameters = new StringBuilder();
        if (parameterTypes != null) {
            for (int i = 0; i < parameterTypes.length; i++) {
                if (i != 0)
                    parameters.append(", ");
                parameters.append(parameterTypes[i].getName());
            }
        }
        // For example, class com.x.Foo, name "bar" and String.class give
        // "com.x.Foo.bar(java.lang.String)".
        return String.format("%s.%s(%s)", targetClass.getName(), name, parameters);
    }
    
    public static Handler globalQueue(int priority) {
        synchronized (globalQueueLock) {
            // The HandlerThread is started before getLooper is called. Every caller then shares
            // this single background thread.
            if (globalQueue == null) {
                HandlerThread thread = new HandlerThread("GlobalConcurrentThread");
                thread.start();
                globalQueue = new Handler(thread.getLooper());
            }
            return globalQueue;
        }
    }

    public static Object invokeMethod(Method method, Object target, Object ... args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException error) {
            throw new Error(error);
        } catch (InvocationTargetException error) {
            // Unwraps the target's own exception: RuntimeExceptions are rethrown as they are, and
            // any other throwable, Errors included, is wrapped in UndeclaredThrowableException.
            Throwable source = error.getTargetException();
            if (source instanceof RuntimeException)
                throw (RuntimeException)source;
            throw new UndeclaredThrowableException(source);
        }
    }
    
    public static Handler mainQueue() {
        synchronized (mainQueueLock) {
            if (mainQueue == null)
                mainQueue = new Handler(Looper.getMainLooper());
            return mainQueue;
        }
    }
    
    /**
     * Resolves a method that takes at most one argument. The search walks from targetClass up
     * through its superclasses, and the first class that yields any candidate ends the walk. An
     * exact parameter-type match wins at once. Otherwise the first assignable match (or any
     * single-parameter method when the argument is null) is kept. A second assignable match in the
     * same class throws NoSuchMethodError. A boxed argument such as Integer never matches a
     * primitive int parameter.
     */
    public static Method method(Class<?> targetClass, String name, Class<?> parameterType, boolean fullMatch) {
        StringBuilder key = new StringBuilder();
        key.append(targetClass.getCanonicalName());
        key.append(name);
        key.append(parameterType == null ? "#" : parameterType.getCanonicalName());
        key.append(fullMatch);
        
        // A cache hit returns the Method before any reflection is done.
        Method result = cachedMethods.get(key.toString());
        if (result != null)
            return result;
        
        boolean isInexact = false;
        Class<?> type = targetClass;
        while (result == null && type != null) {
            for(Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // With no argument, a no-parameter method is an exact match.
                    if (parameterTypes.length == 0 && parameterType == null) {
                        result = method;
                        break;
                    }
                    else if (parameterTypes.length == 0) {
                        // With fullMatch, a no-parameter method becomes a fallback when an
                        // argument is given, but only while no assignable match has been found.
                        // The search goes on in case a better match exists.
                        if (fullMatch && !isInexact)
                            result = method;
                        continue;
                    }
                    if (parameterTypes.length != 1)
                        continue;
                    if (parameterTypes[0] == parameterType) {
                        result = method;
                        break;
                    }
                    // a null argument matches any single-parameter method
                    if (parameterType == null || parameterTypes[0].isAssignableFrom(parameterType)) {
                        // For example, with a String argument, bar(Object) is kept first. A later
                        // bar(CharSequence) in the same class makes the lookup ambiguous and
                        // throws, while a later bar(String) replaces it as an exact match.
                        if (!isInexact) {
                            result = method;
                            isInexact = true;
                        }
                        else {
                            throw new NoSuchMethodError(describeMethod(targetClass, name, parameterType));
                        }
                    }
                }
            }
            type = type.getSuperclass();
        }

        if (result == null)
            throw new NoSuchMethodError(describeMethod(targetClass, name, parameterType));
        // Lets private and protected methods be invoked too.
        result.setAccessible(true);
        
        // Once the cache holds more than 256 entries it is emptied completely, and then the new
        // entry is added.
        if (cachedMethods.size() > 256) {
            Helper.Log("Dispatch cache size exceeded");
            cachedMethods.clear();
        }
        cachedMethods.put(key.toString(), result);

        return result;
    }

    /**
     * Matches on parameter count, then requires each declared parameter to be the same as or a
     * supertype of the given type. It takes the first such method in getDeclaredMethods order
     * within the nearest class that has one. Results are not cached, and a null array counts as
     * zero parameters.
     */
    public static Method method(Class<?> targetClass, String name, Class<?> ... parameterTypes) {
        int length = parameterTypes == null ? 0 : parameterTypes.length;
        Method result = null;
        Class<?> type = targetClass;
        while (result == null && type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    Class<?>[] _parameterTypes = method.getParameterTypes();
                    if (_parameterTypes.length == length) {
                        boolean matches = true;
                        for (int i = 0; matches && i < length; i++)
                            if (_parameterTypes[i] != parameterTypes[i] && _parameterTypes[i].isAssignableFrom(parameterTypes[i]) == false)
                                matches = false;
                        if (matches) {
                            result = method;
                            break;
                        }
                    }
                }
            }
            type = type.getSuperclass();
        }
        if (result == null)
            throw new NoSuchMethodError(describeMethod(targetClass, name, parameterTypes));
        result.setAccessible(true);
        return result;
    }

    public static void performSelectorAfterDelay(Object target, String selector, Object object, double delay) {
        Class<?> parameterType = object == null ? null : object.getClass();
        // The argument's runtime class drives the lookup, and fullMatch is false here, so
        // no-parameter fallbacks are not used.
        Method method = method(target.getClass(), selector, parameterType, false);
        Invocation invocation = new Invocation(target, method, object);
        Handler handler = currentQueue();
        // Adding and posting happen under one lock. The Runnable's removal takes the same lock, so
        // even if another thread runs it at once, it cannot remove its entry before the entry has
        // been added.
        synchronized (invocations) {
            invocations.add(invocation);
            // The delay is in seconds and is truncated to milliseconds, so 0.25 gives 250 and
            // 0.0015 gives 1.
            handler.postDelayed(invocation.runnable, (int)(delay * 1000.0));
        }
    }
    
    public static void performSelectorOnMainThread(Object target, String selector, Object object) {
        Class<?> parameterType = object == null ? null : object.getClass();
        Method method = method(target.getClass(), selector, parameterType, false);
        Invocation invocation = new Invocation(target, method, object);
        // The callback always goes to the main-thread Handler, whatever thread calls this.
        Handler handler = mainQueue();
        synchronized (invocations) {
            invocations.add(invocation);
            handler.post(invocation.runnable);
        }
    }

    /**
     * Binds a target, a resolved method and an optional argument to the Runnable that gets posted.
     * The cancel methods compare its fields by identity.
     */
    private static class Invocation {

        public final Object target;
        public final Method selector;
        public final Object object;
        public final Runnable runnable;
        
        Invocation(Object target, Method selector, Object object) {
            this.target = target;
            this.selector = selector;
            this.object = object;
            this.runnable = new Runnable() {
                public void run() {
                    try {
                        final Class<?>[] parameterTypes = Invocation.this.selector.getParameterTypes();
                        // The method's arity decides whether the stored argument is passed, so a
                        // no-parameter fallback simply ignores it.
                        if (parameterTypes.length == 0)
                            invokeMethod(Invocation.this.selector, Invocation.this.target);
                        else if (parameterTypes.length == 1)
                            invokeMethod(Invocation.this.selector, Invocation.this.target, Invocation.this.object);
                    } finally {
                        // The entry is removed in finally, so it leaves the list even when the
                        // invoked method throws.
                        synchronized (invocations) {
                            invocations.remove(Invocation.this);
                        }
                    }
                }
            };
        }
        
    }
    
}
