/*
 * Reflection helpers that look up a class by package and simple name and create instances of it.
 * Each handled failure returns null and writes a debug log instead of throwing. classFromName does
 * the lookup and type check. The instanceFromName overloads build on it, calling either the
 * no-argument constructor or a one-argument constructor chosen by the argument's runtime class.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ClassUtils {

    public static <TargetClass> Class<TargetClass> classFromName(String classname, String package_name, Class<TargetClass> clazz) {
        Class<TargetClass> result = null;

        // Attempt to create this object
        Class<?> cls = null;
        try {
            // The two names are joined with a dot, so package_name "a.b" and classname "C" load
            // a.b.C; a nested class needs the binary "Outer$Inner" form.
            cls = Class.forName(package_name + "." + classname);
        }
        catch (ClassNotFoundException x) {
            App.getLog().d("ClassUtils: ClassNotFoundException: %s", x.getMessage());
        }

        if (cls != null) {
            // A class that loads but is neither clazz nor a subtype is rejected, so the unchecked
            // cast below only ever sees compatible classes.
            if (clazz.isAssignableFrom(cls)) {
                result = (Class<TargetClass>)cls;
            }
            else {
                App.getLog().d("ClassUtils: Unexpected class type: %s isn't a %s",
                        cls.getCanonicalName(), clazz.getCanonicalName());
            }
        }

        return result;
    }

    public static <TargetClass> TargetClass instanceFromClass(Class<TargetClass> cls) {
        TargetClass target = null;
        try {
            // Needs an accessible no-argument constructor; access and instantiation failures are
            // logged and give null, while Class.newInstance lets any exception the constructor
            // throws pass through uncaught.
            target = cls.newInstance();
        }
        catch (IllegalAccessException x) {
            App.getLog().d("ClassUtils: IllegalAccessException in classFromName (%s): %s",
                    cls.getCanonicalName(), x.getMessage());
        }
        catch (InstantiationException x) {
            App.getLog().d("ClassUtils: InstantiationException in classFromName (%s): %s",
                    cls.getCanonicalName(), x.getMessage());
        }

        return target;
    }

    /** Try to create a new instance of the specified TargetClass, assuming the given package and class name.
     * If things don't work, print out an error and return null.
     */
    public static <TargetClass> TargetClass instanceFromName(String classname, String package_name, Class<TargetClass> clazz) {
        TargetClass target = null;
        try {
            Class<TargetClass> cls = ClassUtils.classFromName(classname, package_name, clazz);
            // A null from classFromName has already been logged there and gives null here without
            // a second log.
            if (cls != null) {
                target = cls.newInstance();
            }
        }
        catch (IllegalAccessException x) {
            App.getLog().d("ClassUtils: IllegalAccessException in instanceFromName (%s): %s",
                    classname, x.getMessage());
        }
        catch (InstantiationException x) {
            App.getLog().d("ClassUtils: InstantiationException in instanceFromName (%s): %s",
                    classname, x.getMessage());
        }

        return target;
    }

    /** Try to create a new instance of the specified TargetClass, assuming the given package and class name.
     * There is one constructor argument of the same class as the given initial_value.
     * If things don't work, print out an error and return null.
     */
    public static <TargetClass, P1> TargetClass instanceFromName(String classname, String package_name, Class<TargetClass> clazz, P1 initial_value) {
        TargetClass target = null;
        try {
            Class<TargetClass> cls = ClassUtils.classFromName(classname, package_name, clazz);
            if (cls != null) {
                // The constructor is matched on the exact runtime class of initial_value, so a
                // constructor declared with a supertype or interface parameter is not found and
                // the result is null. initial_value must be non-null, since getClass is called on
                // it.
                Constructor<TargetClass> cons = cls.getDeclaredConstructor(initial_value.getClass());
                target = cons.newInstance(initial_value);
            }
        }
        catch (IllegalAccessException x) {
            App.getLog().d("ClassUtils: IllegalAccessException in instanceFromName(x) (%s): %s",
                    classname, x.getMessage());
        }
        catch (InstantiationException x) {
            App.getLog().d("ClassUtils: InstantiationException in instanceFromName(x) (%s): %s",
                    classname, x.getMessage());
        }
        catch (NoSuchMethodException x) {
            App.getLog().d("ClassUtils: NoSuchMethodException in instanceFromName(x) (%s): %s",
                    classname, x.getMessage());
        }
        catch (InvocationTargetException x) {
            // An exception thrown inside the constructor arrives wrapped, and its own message is
            // logged when present.
            String msg = (x.getTargetException() != null ? x.getTargetException().getMessage() : x.getMessage());
            App.getLog().d("ClassUtils: InvocationTargetException in instanceFromName(x) (%s): %s",
                    classname, msg);
        }

        return target;
    }
}
