/*
 * Turns class names from configuration into Class objects or new instances, checked against an
 * expected supertype. classFromName does the lookup and the type check. The instanceFromName
 * variants and instanceFromNameWithParams build on it and add construction. Failures are not
 * thrown: they return null and send a developer event describing the reason to KGAnalyticsManager.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PPCustomClassHelper {

    /**
     * First tries the name as given. If that fails, it prefixes customPackageName, or the target
     * class's package when no custom package is supplied. Example: "Foo", with the target class in
     * package "a.b" and no custom package, tries "Foo" and then "a.b.Foo". A null or empty name
     * returns null and reports nothing.
     */
    public static <TargetClass> Class<TargetClass> classFromName(String className, String customPackageName, Class<TargetClass> targetClass) {

        Class<TargetClass> result = null;
        String fullClassName = null;
        Class<?> android_class = null;
        String analytics_error = null;


        if (className != null && !className.isEmpty()) {
            try {
                // First try the name as a fully qualified class name
                android_class = Class.forName(className);
            } catch (ClassNotFoundException exception) {
                if (customPackageName != null) {
                    try {
                        fullClassName = customPackageName + "." + className;
                        android_class = Class.forName(fullClassName);
                    } catch (ClassNotFoundException badException) {
                        analytics_error = StringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException: %s", badException.getMessage());
                    }
                } else {
                    Package targetPackage = targetClass.getPackage();
                    if (targetPackage != null) {
                        String packageName = targetPackage.getName();
                        // Skip the lookup if the name already includes the target package.
                        if (className.contains(packageName + ".")) {
                            android_class = null;
                        } else {
                            try {
                                // Look for the class in the package of the target class.
                                fullClassName = targetPackage.getName() + "." + className;
                                android_class = Class.forName(fullClassName);
                            } catch (ClassNotFoundException exception2) {
                                analytics_error = StringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException: %s", exception2.getMessage());
                                android_class = null;
                            }
                        }
                    }
                    // Covers the cases where no lookup recorded its own error, such as the skipped
                    // lookup above.
                    if (android_class == null && analytics_error == null) {
                        analytics_error = StringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException in classFromName(%s): %s", className, exception.getMessage());
                    }
                }
            }
        }

        // Only a class assignable to targetClass is returned. A mismatch is reported as an
        // unexpected type, and the result stays null.
        if (android_class != null && targetClass != null) {
            if (targetClass.isAssignableFrom(android_class)) {
                PPLog.Log("PPCustomClassHelper: Loaded: %s", android_class.getCanonicalName());
                result = (Class<TargetClass>) android_class;
            } else {
                analytics_error = StringUtils.machineFormat ("PPCustomClassHelper: Unexpected class type: %s isn't a %s", android_class.getCanonicalName(), targetClass.getCanonicalName());
            }
        }
        else {
            // With no targetClass there is nothing to check against, so whatever was found, or
            // null, is returned as it is.
            result = (Class<TargetClass>) android_class;
        }

        if (analytics_error != null) {
            // Each call sends at most one event.
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(analytics_error);
        }
        return result;
    }

    /**
     * Uses no custom package, so only the name as given and the target class's package are
     * searched.
     */
    public static <TargetClass> TargetClass instanceFromName(String className, Class<TargetClass> targetClass) {
        return instanceFromName(className, null, targetClass);
    }

    /**
     * Requires an accessible no-argument constructor. An abstract class or an inaccessible
     * constructor is reported, and null is returned.
     */
    public static <TargetClass> TargetClass instanceFromName(String className, String customPackageName, Class<TargetClass> targetClass) {
        TargetClass result = null;
        String analytics_error = null;

        try {
            Class<TargetClass> rootClass = classFromName(className, customPackageName, targetClass);
            if (rootClass != null) {
                result = rootClass.newInstance();
            }
        } catch (IllegalAccessException e) {
            analytics_error = StringUtils.machineFormat ("PPCustomClassHelper: IllegalAccessException in classFromName (%s): %s", className, e.getMessage());
        } catch (InstantiationException e) {
            analytics_error = StringUtils.machineFormat ("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", className, e.getMessage());
        }

        if (analytics_error != null) {
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(analytics_error);
        }
        return result;
    }

    public static <TargetClass> TargetClass instanceFromNameWithParams(String className, String customPackageName, Class<TargetClass> targetClass, Object... params) {
        TargetClass result = null;
        String analytics_error = null;

        Class<TargetClass> rootClass = classFromName(className, customPackageName, targetClass);

        if (rootClass != null) {
            try {
                // Parameter types come from the arguments' runtime classes, so a constructor must
                // declare exactly those types. For example, an Integer argument will not find a
                // constructor taking int or Number, and NoSuchMethodException is reported.
                Class[] classes = new Class[params.length];
                for (int n = 0; n < params.length; n++) {
                    classes[n] = params[n].getClass();
                }
                // getDeclaredConstructor also finds non-public constructors, but calling one that
                // is not accessible fails with IllegalAccessException.
                Constructor<TargetClass> constructor = rootClass.getDeclaredConstructor(classes);
                result = constructor.newInstance(params);
            } catch (IllegalAccessException e) {
                analytics_error = StringUtils.machineFormat ("PPCustomClassHelper: IllegalAccessException in classFromName (%s): %s", className, e.getMessage());
            } catch (InstantiationException e) {
                analytics_error = StringUtils.machineFormat ("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", className, e.getMessage());
            } catch (NoSuchMethodException e) {
                analytics_error = StringUtils.machineFormat("PPCustomClassHelper: NoSuchMethodException in classFromName (%s): %s", className, e.getMessage());
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps an exception thrown by the constructor itself.
                analytics_error = StringUtils.machineFormat("PPCustomClassHelper: InvocationTargetException in classFromName (%s): %s", className, e.getMessage());
            }
        }

        if (analytics_error != null) {
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(analytics_error);
        }
        return result;
    }
}
