/*
 * Helpers for slash-joined paths, recursive deletion, directory creation and whole-file writes on
 * the local filesystem. To write a file, the path becomes a file: URL, the URL is opened as a
 * buffered stream, and the data goes out in one write before the stream is closed. Failures come
 * back as false or null rather than as exceptions.
 */
package com.altero.pugpigbolt.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils {

    /**
     * Leaves exactly one slash at the join when both or neither side has one, e.g. "a/" + "/b" and
     * "a" + "b" both give "a/b". A null base gives null, and a null component gives the base
     * unchanged.
     */
    public static String appendPath(String basePath, String component) {
        if (basePath == null) {
            return null;
        }

        if (component == null) {
            return basePath;
        }

        if (basePath.endsWith("/") && component.startsWith("/")) {
            component = component.substring(1);
        } else if (!basePath.endsWith("/") && !component.startsWith("/")) {
            basePath = basePath + "/";
        }

        return basePath + component;
    }

    /**
     * Deletes children depth-first because File.delete refuses a non-empty directory. It stops at
     * the first child that fails and returns false, so siblings already removed stay removed.
     */
    public static boolean removeItemAtPath(File parent) {
        if (parent.isDirectory()) {
            for (File child : parent.listFiles()) {
                if (!removeItemAtPath(child)) {
                    return false;
                }
            }
        }

        return parent.delete();
    }

    public static URL fileURLWithPath(String path) {
        if (path == null) {
            throw new IllegalArgumentException();
        }

        try {
            // Forces an absolute path, so "tmp/x" becomes file:/tmp/x.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return new URL("file", "", path);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static boolean fileExistsAtPath(String path) {
        File f = new File(path);
        return f.exists();
    }

    public static void removeItemAtPath(String path) {
        File file = new File(path);
        removeItemAtPath(file);
    }

    public static boolean writeToFile(byte[] data, String path) {
        return data != null && path != null && writeToURL(data, fileURLWithPath(path));
    }


    private static boolean writeToURL(byte[] data, URL url) {
        if (data == null || url == null) {
            return false;
        }

        // Only file: URLs get a stream, so any other scheme ends here with false.
        OutputStream output = outputStreamWithURL(url);

        if (output == null) {
            return false;
        }

        try {
            output.write(data);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                // Returning from finally overrides the earlier result, so a failed close yields
                // false even after a successful write.
                return false;
            }
        }

        return true;
    }

    private static OutputStream outputStreamWithURL(URL url) {
        try {
            if (url.getProtocol().equals("file")) {
                // FileOutputStream creates the file or truncates an existing one. A missing parent
                // directory raises FileNotFoundException, which is an IOException and so gives
                // null.
                return new BufferedOutputStream(new FileOutputStream(url.getPath()), 8192);
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    public static boolean createDirectoryAtPath(String path, boolean createIntermediates) {
        File file = new File(path);
        // An existing directory counts as success. A path that exists as a plain file makes mkdir
        // or mkdirs fail, so the result is false.
        boolean success = file.exists() && file.isDirectory();

        if (!success) {
            success = createIntermediates ? file.mkdirs() : file.mkdir();
        }

        return success;
    }
}
