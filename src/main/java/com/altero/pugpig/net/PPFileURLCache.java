/*
 * Extends the base file cache with regex rewriting of cached text and, on API 23 and above, a
 * shared store for URLs whose path contains /pp-shared-. Rewrite rules live in three parallel
 * static lists filled by addRewrite and are applied when data is stored through setData or
 * setDataFromFile. Shared URLs keep one copy under caches/KGSharedFileCache, keyed by URL path,
 * and each cache instance points to it with symlinks. isURLStale relinks an existing shared copy
 * instead of refetching, and gcSharedCache deletes shared files left untouched longer than
 * maxCacheAge.
 */
package com.altero.pugpig.net;

import android.os.Build;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

public class PPFileURLCache extends FileURLCache
{
    /**
     * Entry i of urlMatches, matches and replacements forms one rule; the lists are kept in step
     * under the urlMatches lock.
     */
    private static final ArrayList<Pattern> urlMatches = new ArrayList<Pattern>();
    private static final ArrayList<Pattern> matches = new ArrayList<Pattern>();
    private static final ArrayList<String> replacements = new ArrayList<String>();

    /**
     * Os.symlink is looked up by reflection once and then reused by link.
     */
    private static Method symlink = null;

    public static void addRewrite(String url, String match, String replacement)
    {
        synchronized(urlMatches)
        {
            urlMatches.add(Pattern.compile(url));
            matches.add(Pattern.compile(match));
            replacements.add(replacement);
        }
    }

    /**
     * Caller must hold the urlMatches lock. Each rule whose URL pattern matches is applied in
     * insertion order to the previous result, so two rules for one URL chain; the bytes are
     * decoded as UTF-8 once and returned unchanged when no rule matches.
     */
    private static byte[] rewrite(byte[] data, URL url)
    {
        String content = null;

        for (int i = 0; i < urlMatches.size(); i++)
        {
            if (urlMatches.get(i).matcher(url.toString()).find())
            {
                if (content == null)
                {
                    content = StringUtils.stringWithData(data, "UTF-8");
                }

                content =  matches.get(i).matcher(content).replaceAll(replacements.get(i));
            }
        }

        return content != null ? content.getBytes() : data;
    }

    private static boolean shouldRewrite(URL url)
    {
        for (Pattern pattern: urlMatches)
        {
            if (pattern.matcher(url.toString()).find())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 30 days is 2,592,000,000 ms; shared files last modified longer ago are removed by
     * gcSharedCache.
     */
    public static long maxCacheAge = 30L * 24 * 60 * 60 * 1000; // 30 days
    protected String sharedBasePath;
    /**
     * Below API 23 this is false, so every shared-cache branch falls through to the base cache.
     */
    private final boolean canUseSharedCache = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    public PPFileURLCache(String aPath)
    {
        super(aPath);
        sharedBasePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),
                "KGSharedFileCache");
    }

    void gcSharedCache()
    {
        // Get all files older than maxCacheAge
        final long now = System.currentTimeMillis();
        // The predicate selects files by last-modified time, which isURLStale refreshes whenever a
        // shared file is served.
        HashSet<String> list = GarbageCollector.buildCachedFileList(sharedBasePath, new Predicate<File>() {
            @Override
            public boolean test(File f) {
                return now - f.lastModified() > maxCacheAge;
            }
        });
        for (String file: list)
        {
            Log.log("PPFileURLCache: Removing %s from shared local cache", file);
            FileManager.removeItemAtPath(file);
        }
    }

    protected boolean isURLSharedCachable(URL url)
    {
        if (!canUseSharedCache) return false;
        // Example: /issues/pp-shared-fonts/a.ttf is shared; /issues/fonts/a.ttf is not.
        return url != null && url.getPath().contains("/pp-shared-");
    }

    @Override
    public boolean isURLStale(URL url)
    {
        if (isURLSharedCachable(url))
        {
            // Check the content
            Date touchfile = new Date();

            final String localPath = filePathForURL(url);
            final String sharedPath = sharedFilePathForURL(url);

            // A local entry means this cache is already linked; touching the shared file keeps it
            // from garbage collection.
            if (FileManager.isFileAtPath(localPath))
            {
                FileManager.setModificationDateOfItemAtPath(sharedPath, touchfile);


                Log.log("PPFileURLCache: %s using existing document-local softlink copy", url.toExternalForm());

                return false;
            }
            else if (FileManager.isFileAtPath(sharedPath))
            {
                FileManager.setModificationDateOfItemAtPath(sharedPath, touchfile);

                // A failed link reports stale so the base cache downloads the content again.
                if (!link(sharedPath, localPath))
                {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED CONTENT");

                    return true;
                }

                // And the headers too
                final String sharedHeader = StringUtils.stringByAppendingPathExtension(sharedPath, "plist");
                // Headers sit beside the content as a .plist and are linked the same way, and a
                // failure is also reported as stale.
                FileManager.setModificationDateOfItemAtPath(sharedHeader, touchfile);

                final String localHeader = StringUtils.stringByAppendingPathExtension(localPath, "plist");
                if (!link(sharedHeader, localHeader))
                {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED HEADERS");

                    return true;
                }

                Log.log("PPFileURLCache: Serving %s from shared local cache", url.toExternalForm());

                return false;
            }
        }

        // Non-shared URLs, and shared ones with neither copy present, use the base staleness
        // check.
        return super.isURLStale(url);
    }

    protected boolean link(String src, String dst)
    {
        try
        {
            if (symlink == null)
            {
                Class<?> clazz = Class.forName("android.system.Os");
                symlink = clazz.getDeclaredMethod("symlink", String.class, String.class);
            }

            // A static method, hence the null receiver; any exception during lookup or the call
            // returns false.
            symlink.invoke(null, src, dst);

            return true;
        }
        catch (Exception e)
        {
            Log.log("PPFileURLCache: link failed: %s", e.getLocalizedMessage());

            return false;
        }
    }

    @Override
    public boolean setData(byte[] data, URL url)
    {
        // Rewriting under the lock keeps rules added concurrently from leaving the parallel lists
        // mismatched during the pass.
        synchronized(PPFileURLCache.urlMatches)
        {
            if (PPFileURLCache.shouldRewrite(url))
            {
                data = PPFileURLCache.rewrite(data, url);
            }
        }

        if (isURLSharedCachable(url))
        {
            // For shared URLs only an empty array has an effect: the local entry is deleted and
            // replaced by an empty regular file, leaving the shared copy as it was; other data is
            // not written and true is returned.
            if (data != null && data.length == 0)
            {
                // Truncate file
                String filePath = filePathForURL(url);

                if (FileManager.removeItemAtPath(filePath))
                {
                    if (!DataUtils.writeToFile(new byte[0], filePath))
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }

            return true;
        }

        return super.setData(data, url);
    }

    @Override
    public boolean setDataFromFile(String filePath, URL url)
    {
        // Rewrites are applied to the stored copy after the base cache has placed the file,
        // reading and writing through the cache URL.
        boolean ret = super.setDataFromFile(filePath, url);

        if (ret)
        {
            synchronized(PPFileURLCache.urlMatches)
            {
                if (PPFileURLCache.shouldRewrite(url))
                {
                    final URL cacheURL = cacheURLForURL(url);
                    byte[] data = DataUtils.dataWithContentsOfURL(cacheURL);


                    data = PPFileURLCache.rewrite(data, url);

                    DataUtils.writeToURL(data, cacheURL);
                }
            }
        }

        if (ret && isURLSharedCachable(url))
        {
            // Move this file to the shared cache and link it back

            final String shared = sharedFilePathForURL(url);
            // An existing shared copy is left untouched, the local file stays a regular copy, and
            // the store still counts as successful.
            if (FileManager.fileExistsAtPath(shared))
            {
                Log.log("PPFileURLCache: EPIC BADNESS attempted to set data for an existing shared URL.");
                return true;
            }

            // Make sure the dir exists
            FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(shared), true);

            final String localPath = filePathForURL(url);
            // Failures from here on log and still return true, since the base store already
            // succeeded.
            if (!FileManager.moveItemAtPath(localPath, shared))
            {
                Log.log("PPFileURLCache: moving file to shared cache FAILED CONTENT");

                return true;
            }

            if (!link(shared, localPath))
            {
                Log.log("PPFileURLCache: making shared softlink copy FAILED CONTENT");

                return true;
            }

            Log.log("PPFileURLCache: Copying %s to shared local cache", url.toExternalForm());
        }

        return ret;
    }

    @Override
    public void setHeaderFields(Dictionary someHeaders, URL url)
    {
        super.setHeaderFields(someHeaders, url);

        if (isURLSharedCachable(url))
        {
            // Link the headers into the shared cache
            final String shared = StringUtils.stringByAppendingPathExtension(sharedFilePathForURL(url), "plist");
            // The link runs the other way from content: the shared .plist becomes a link to this
            // cache's local header file, made only when no shared header exists yet.
            if (FileManager.isFileAtPath(shared)) return;

            final String localPath = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
            if (!link(localPath, shared))
            {
                // A failed link is ignored
            }
        }
    }

    protected String sharedFilePathForURL(URL url)
    {
        String lastPart = null;

        try
        {
            // The decoded URI path is used, falling back to the raw path when the URL is not a
            // valid URI. The host is left out, so the same path on two hosts maps to one shared
            // file; e.g. /a/pp-shared-x/b.jpg becomes KGSharedFileCache/a/pp-shared-x/b.jpg.
            lastPart = url.toURI().getPath();
        }
        catch (URISyntaxException e)
        {
            lastPart = url.getPath();
        }

        return StringUtils.stringByAppendingPathComponent(sharedBasePath, lastPart);
    }
}
