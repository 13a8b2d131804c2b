/*
 * Provides path- and URL-based file operations over two kinds of storage: the app's filesystem,
 * and bundled assets addressed by paths that start with /android_asset/. Directory listing and URL
 * reading send asset paths to the asset manager from Application, with that prefix removed. Other
 * paths go through java.io.File. Most methods report failure by returning null, false or an empty
 * list instead of throwing.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FileManager {

    private static final String assetPath = "/android_asset/";
    
    /**
     * Appending a relative asset name to this path gives a path that the listing and reading
     * methods treat as an asset.
     */
    public static String bundlePath() {
        return assetPath;
    }

    /**
     * Returns null if the canonical path of the files directory cannot be resolved.
     */
    public static String cachesDirectoryPath() {
        String result = null;
        try {
            result = Application.filesDir().getCanonicalPath();
        } catch (IOException error) {
            /* nop */
        }
        return result;
    }

    /**
     * Returns entry names, not full paths. A missing directory, a non-directory or a failed asset
     * listing gives an empty list, never null.
     */
    public static ArrayList<String> contentsOfDirectoryAtPath(String path) {
        String[] files = null;
        if (isAssetPath(path)) {
            try {
                files = Application.assets().list(stripAssetPath(path));
            } catch (IOException error) {
                /* nop */
            }
        } else {
            File file = new File(path);
            files = file.list();
        }
        ArrayList<String> result = files != null ? new ArrayList<String>(Arrays.asList(files)) : new ArrayList<String>();
        return result;
    }

    /**
     * Returns null for URLs that are not file URLs. Each child name is joined onto the directory
     * path and turned back into a file URL.
     */
    public static ArrayList<URL> contentsOfDirectoryAtURL(URL url) {
        if (URLUtils.isFileURL(url) == false)
            return null;
        ArrayList<URL> result = new ArrayList<URL>();
        ArrayList<String> filePaths = contentsOfDirectoryAtPath(url.getPath());
        for (String filePath : filePaths)
            result.add(URLUtils.fileURLWithPath(new File(url.getPath(), filePath).getPath()));
        return result;
    }

    /**
     * Creates or truncates dstPath and copies by channel transfer. Both channels are closed in
     * finally, the destination first. Any I/O failure, including a missing source, returns false.
     */
    public static boolean copyItemAtPath(String srcPath,  String dstPath) {
        try {
            FileChannel src = new FileInputStream(new File(srcPath)).getChannel();
            FileChannel dst = new FileOutputStream(new File(dstPath)).getChannel();
            try {
                src.transferTo(0, src.size(), dst);
            } finally {
                dst.close();
                src.close();
            }
        } catch (IOException error) {
            return false;
        }
        return true;
    }

    /**
     * Uses the channel copy when both URLs are local files and the source is not an asset.
     * Otherwise it streams 16 KB chunks: reading can handle assets and network URLs, but writing
     * only handles file URLs. If either stream fails to open, the other one is closed and false is
     * returned.
     */
    public static boolean copyItemAtURL(URL src, URL dst) {
        if (URLUtils.isFileURL(src) && URLUtils.isFileURL(dst) && !isAssetPath(src.getPath()))
            return copyItemAtPath(src.getPath(), dst.getPath());
        try {
            InputStream istr = inputStreamWithURL(src);
            OutputStream ostr = outputStreamWithURL(dst);
            if (istr == null || ostr == null) {
                if (istr != null) istr.close();
                if (ostr != null) ostr.close();
                return false;
            }
            try {
                byte[] buffer = new byte[16384];
                for (;;) {
                    int count = istr.read(buffer, 0, buffer.length);
                    if (count == -1)
                        break;
                    ostr.write(buffer, 0, count);
                }
            } finally {
                ostr.close();
                istr.close();
            }
        } catch (IOException error) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the directory already exists. Otherwise mkdirs creates missing parents,
     * while mkdir fails if the parent is absent. An existing regular file at path makes creation
     * fail.
     */
    public static boolean createDirectoryAtPath(String path,  boolean createIntermediates) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) return true;
        return createIntermediates ? file.mkdirs() : file.mkdir();
    }

    public static boolean fileExistsAtPath(String path) {
        File file = new File(path);
        return file.exists();
    }
    
    /**
     * File.length returns 0 for a missing file, so a size of 0 does not prove that the file
     * exists.
     */
    public static long fileSize(String path) {
        File file = new File(path);
        return file.length();
    }
    
    /**
     * Returns null on any I/O or runtime failure.
     */
    static InputStream inputStreamWithURL(URL url) {
        try {
            if (URLUtils.isFileURL(url) && url.getPath().startsWith(assetPath))
                 return Application.assets().open(url.getPath().substring(assetPath.length()));
            else return url.openStream();
        } catch (RuntimeException error) {
        } catch (IOException error) {
        }
        return null;
    }

    private static boolean isAssetPath(String path) {
        return path.startsWith(assetPath);
    }

    public static boolean isDirectoryAtPath(String path) {
        File file = new File(path);
        return file.exists() && file.isDirectory();
    }

    public static boolean isFileAtPath(String path) {
        File file = new File(path);
        return file.exists() && file.isFile();
    }
    
    /**
     * A missing file has a lastModified of 0, which gives the epoch date.
     */
    public static Date modificationDateOfItemAtPath(String path) {
        File file = new File(path);
        return new Date(file.lastModified());
    }
    
    public static boolean moveItemAtPath(String srcPath, String dstPath) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        return src.renameTo(dst);
    }

    /**
     * Only file URLs are writable. The file is created or truncated behind an 8 KB buffer, so the
     * caller must close the stream to flush it.
     */
    static OutputStream outputStreamWithURL(URL url) {
        try {
            if (URLUtils.isFileURL(url))
                return new BufferedOutputStream(new FileOutputStream(url.getPath()), 8192);
        } catch (IOException error) {
        }
        return null;
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a non-empty directory. It stops at
     * the first failure and leaves the remaining entries in place.
     */
    private static boolean removeItemAtPath(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null)
                for (File _file : files) if (removeItemAtPath(_file) == false) return false;
        }
        return file.delete();
    }

    public static boolean removeItemAtPath(String path) {
        return removeItemAtPath(new File(path));
    }

    /**
     * Ignores URLs that are not file URLs and discards the delete result.
     */
    public static void removeItemAtURL(URL url) {
        if (URLUtils.isFileURL(url))
            removeItemAtPath(url.getPath());
    }

    public static void setModificationDateOfItemAtPath(String path, Date date) {
        File file = new File(path);
        file.setLastModified(date.getTime());
    }

    private static String stripAssetPath(String path) {
        return path.substring(assetPath.length());
    }

}
