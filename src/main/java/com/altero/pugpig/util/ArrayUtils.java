/*
 * Filters string lists and builds arrays of fresh objects, and saves and restores a string list
 * with Java object serialization. The two filters each return a new list of the entries that
 * match, in their original order. The file methods form a pair: withContentsOfFile reads back what
 * writeToFile wrote. Both report failure through their return value (null or false) instead of
 * throwing checked exceptions.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

public class ArrayUtils {

    /**
     * Returns a new list and leaves the input unchanged. A null entry in the list throws
     * NullPointerException from startsWith.
     */
    public static ArrayList<String> filteredStringArrayByPrefix(ArrayList<String> array, String prefix) {
        ArrayList<String> result = new ArrayList<String>();
        for (String string : array)
            if (string.startsWith(prefix))
                result.add(string);
        return result;
    }

    /**
     * Works the same way as the prefix filter, testing each entry with endsWith. A null entry
     * throws NullPointerException.
     */
    public static ArrayList<String> filteredStringArrayBySuffix(ArrayList<String> array, String suffix) {
        ArrayList<String> result = new ArrayList<String>();
        for (String string : array)
            if (string.endsWith(suffix))
                result.add(string);
        return result;
    }
    
    /**
     * Creates an array whose runtime element type is elementClass and fills every slot with a new
     * object from its no-argument constructor. The constructor is made accessible, so private
     * constructors also work. The caller must pick T to match elementClass, because the cast is
     * unchecked. A missing constructor or access failure becomes an Error. If the constructor
     * itself throws, an unchecked exception is rethrown unchanged and a checked one is wrapped in
     * UndeclaredThrowableException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] newInstance(Class<?> elementClass, int size) {
        Constructor<?> constructor;
        try {
            constructor = elementClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            
            T[] array = (T[])Array.newInstance(elementClass, size);
            for (int i = 0; i < array.length; i++)
                array[i] = (T)constructor.newInstance();
            return array;
        } catch (NoSuchMethodException error) {
            throw new Error(error);
        } catch (InstantiationException error) {
            throw new Error(error);
        } catch (IllegalAccessException error) {
            throw new Error(error);
        } catch (InvocationTargetException error) {
            Throwable source = error.getTargetException();
            if (source instanceof RuntimeException)
                throw (RuntimeException)source;
            throw new UndeclaredThrowableException(source);
        }
    }

    /**
     * Deserializes a list written by writeToFile. Returns null when the file is missing or
     * unreadable, or when it names a class that cannot be loaded. A file holding an object that is
     * not an ArrayList fails the cast with ClassCastException, which is not caught here.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> withContentsOfFile(String path) {
        ArrayList<String> array = null;
        try {
            File file = new File(path);
            FileInputStream fileInput = new FileInputStream(file);
            ObjectInputStream objectInput = new ObjectInputStream(new BufferedInputStream(fileInput));
            array = (ArrayList<String>)objectInput.readObject();
            objectInput.close();
        } catch (IOException error) {
            /* nop */
        } catch (ClassNotFoundException error) {
            /* nop */
        }
        return array;
    }

    /**
     * Serializes the list to path and replaces any existing file. Returns true only after close
     * has flushed the 8 KB buffer. NotSerializableException is logged and then treated like any
     * other I/O failure, which returns false.
     */
    public static boolean writeToFile(ArrayList<String> array, String path) {
        boolean result = false;
        try {
            File file = new File(path);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(file), 8192);
            ObjectOutputStream objectOutput = new ObjectOutputStream(bufferedOutput);
            objectOutput.writeObject(array);
            objectOutput.close();
            result = true;
        } catch (NotSerializableException error) {
            Log.log("ArrayList not serializable %s", path);
            /* nop */
        } catch (IOException error) {
            /* nop */
        }
        return result;
    }

}
