/*
 * Describes how to launch a ViewController: the target class, its arguments, an init method chosen
 * by reflection, and optional runnables. ViewControllerHelper packs these into an intent, runs the
 * first runnable after init and the second after the first layout.
 */
package com.altero.pugpig.app;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

public class ViewLauncher {
    Method                  method;
    Object[]                args;
    Class<? extends ViewController>  cls;
    RunnableWith<? extends ViewController> onInitRunnable;
    RunnableWith<? extends ViewController> onLoadRunnable;

    /**
     * Picks the first declared method named with the prefix "init" that has as many parameters as
     * there are arguments, where each non-null argument fits its parameter; a null argument
     * matches any parameter type. getDeclaredMethods has no fixed order, so with several matches
     * the choice is not guaranteed.
     */
    private ViewLauncher(Class<? extends ViewController> cls, Object[] args) {
        boolean accept;

        this.cls = cls;
        this.args = args;
        this.onInitRunnable = null;
        this.onLoadRunnable = null;
        this.method = null;

        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().startsWith("init")) {
                Class<?>[] parameters = method.getParameterTypes();

                if (parameters.length == args.length) {
                    accept = true;

                    for (int j = 0; accept && j < args.length; ++j) {
                        if (args[j] != null && !parameters[j].isAssignableFrom(args[j].getClass())) {
                            accept = false;
                        }
                    }

                    if (accept) {
                        this.method = method;
                        this.method.setAccessible(true);
                        break;
                    }
                }
            }
        }

        // Fails at construction time, naming the class, so a bad launcher never reaches
        // startActivity.
        if (this.method == null) {
            throw new NoSuchMethodError(Dispatch.describeMethod(cls, "init"));
        }
    }

    public static ViewLauncher launcherForClass(Class<? extends ViewController> cls, Object... args) {
        return (new ViewLauncher(cls, args));
    }

    /**
     * Returns this so it can be chained after launcherForClass.
     */
    public ViewLauncher onInit(RunnableWith<? extends ViewController> runnable) {
        onInitRunnable = runnable;
        return (this);
    }

    public ViewLauncher onLoad(RunnableWith<? extends ViewController> runnable) {
        onLoadRunnable = runnable;
        return (this);
    }
}
