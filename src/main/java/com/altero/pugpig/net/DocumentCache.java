/*
 * Subclasses decide how files are stored through the abstract methods. The shared code above them
 * judges freshness from the stored header fields, builds conditional requests, downloads through
 * AsynchronousDownloader and stores a 2xx body or a 304 refresh. It also unpacks zips, either
 * straight into a folder or entry by entry into the cache. The constructor creates the cache
 * folder that temporary files are made in.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The store of one edition's downloaded files by URL, under a folder: where each is kept, its header fields and
 * dates, whether it must be fetched again, and where the entries of a downloaded zip go. A zip entry's name is its
 * URL relative to the zip's own URL (its folder), as an EPUB's entries are, so that the cache gives it back for that URL.
 */
public abstract class DocumentCache {
    /**
     * Matches max-age at the start or after a comma or space, with an optional quote, so public,
     * max-age="300" yields 300. It runs on the lowercased Cache-Control.
     */
    private static final Pattern maxAgeRegEx = Pattern.compile("(?:^|[,\\s])max-age\\s*=\\s*\"?(\\d+)");

    protected final String cachePath;

    protected DocumentCache(String cachePath) {
        this.cachePath = cachePath;
        FileManager.createDirectoryAtPath(cachePath, true);
    }

    /**
     * The class needs a public constructor taking the folder path; any reflective failure is
     * rethrown as an Error.
     */
    public static DocumentCache newInstance(Class<? extends DocumentCache> cacheClass, String cachePath) {
        try {
            return cacheClass.getConstructor(String.class).newInstance(cachePath);
        } catch (ReflectiveOperationException e) {
            throw new Error(e);
        }
    }

    public abstract URL cacheURLForURL(URL url);

    public abstract boolean copyDataFromFile(String srcPath, URL url);

    public abstract byte[] dataForURL(URL url);

    public abstract String filePathForURL(URL url);

    public abstract Dictionary headerFieldsForURL(URL url);

    public abstract boolean isEmpty();

    public abstract Date lastModifiedDateForURL(URL url);

    public abstract boolean removeURL(URL url);

    public abstract boolean setData(byte[] data, URL url);

    public abstract boolean setDataFromFile(String srcPath, URL url);

    public abstract void setHeaderFields(Dictionary headerFields, URL url);

    public abstract void setLastModifiedDate(Date date, URL url);

    private static String headerField(Dictionary headerFields, String name) {
        // Field names are looked up without case, so etag finds ETag.
        Object value = headerFields != null ? headerFields.objectForCaseInsensitiveStringKey(name) : null;
        return value != null ? value.toString() : null;
    }

    private static Date HTTPDate(String string) {
        if (string == null)
            return null;
        // A new format is made on each call because SimpleDateFormat keeps parse state in the
        // instance. Text it cannot parse gives null, which callers treat as no date.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whether the URL must be fetched again: it is not cached, or its Cache-Control max-age (counted from its Date)
     * or its Expires has passed, or it may not be reused without asking.
     */
    public boolean isURLStale(URL url) {
        Dictionary headerFields = headerFieldsForURL(url);
        // A record without header fields or without its file counts as stale.
        if (headerFields == null || !FileManager.fileExistsAtPath(filePathForURL(url)))
            return true;

        String cacheControl = headerField(headerFields, "Cache-Control");
        long now = System.currentTimeMillis();
        if (cacheControl != null) {
            cacheControl = cacheControl.toLowerCase(Locale.US);
            if (cacheControl.contains("no-cache") || cacheControl.contains("no-store"))
                return true;
            Matcher matcher = maxAgeRegEx.matcher(cacheControl);
            if (matcher.find()) {
                Date date = HTTPDate(headerField(headerFields, "Date"));
                if (date == null)
                    date = lastModifiedDateForURL(url);
                // Age is counted from the Date field, else the locally stored date. With
                // max-age=300 and a date 400 s ago, 400000 >= 300000, so the URL is stale. No date
                // at all is stale too.
                return date == null || now - date.getTime() >= Long.parseLong(matcher.group(1)) * 1000;
            }
        }

        // Expires is read only when no max-age was found; a missing or unparsable value, or one
        // not after now, means stale.
        Date expires = HTTPDate(headerField(headerFields, "Expires"));
        return expires == null || expires.getTime() <= now;
    }

    /** The conditional header fields (If-None-Match, If-Modified-Since) for the cached copy of the URL; never null. */
    public Dictionary requestHeadersForURL(URL url) {
        Dictionary requestHeaders = new Dictionary();
        Dictionary headerFields = headerFieldsForURL(url);
        // Validators are sent only while the file exists, so a lost file is fetched whole.
        if (headerFields != null && FileManager.fileExistsAtPath(filePathForURL(url))) {
            String eTag = headerField(headerFields, "ETag");
            if (eTag != null)
                requestHeaders.setObject(eTag, "If-None-Match");
            String lastModified = headerField(headerFields, "Last-Modified");
            if (lastModified != null)
                requestHeaders.setObject(lastModified, "If-Modified-Since");
        }
        return requestHeaders;
    }

    /** Fetches the URL into the cache (asking with the cached copy's validators) and tells the completion, on the main thread, whether the cache holds it. */
    public void downloadURL(final URL url, final RunnableWith<Boolean> completion) {
        URLRequest request = new URLRequest(url);
        request.setAllHTTPHeaderFields(requestHeadersForURL(url));
        DocumentManager.sharedManager().willSendRequest(request);
        new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                // HTTP error statuses arrive as responses, so storeResponse decides; only a
                // missing response means the request itself failed.
                boolean success = response != null && storeResponse(url, response, data);
                if (!success)
                    PPLog.Log("DocumentCache: download of %s failed (%s)", url, error != null ? error : response != null ? response.statusCode() : "no response");
                if (completion != null)
                    completion.run(success);
            }
        });
    }

    private boolean storeResponse(URL url, URLResponse response, byte[] data) {
        int statusCode = response.statusCode();
        // A 304 keeps the stored body and restamps the local date, which isURLStale uses when
        // there is no Date field.
        if (statusCode == 304) {
            setLastModifiedDate(new Date(), url);
        } else if (statusCode / 100 == 2) {
            String tempPath = temporaryFilePath();
            // The body is written to a temporary file in the cache folder first and then handed to
            // setDataFromFile; on any failure the temporary file is removed.
            if (tempPath == null || !DataUtils.writeToFile(data != null ? data : new byte[0], tempPath) || !setDataFromFile(tempPath, url)) {
                if (tempPath != null)
                    FileManager.removeItemAtPath(tempPath);
                return false;
            }
        } else {
            // Other statuses, such as 404 or 500, leave the cache untouched and count as failure.
            return false;
        }
        // Header fields are stored only after the body is in place, so a failed write leaves the
        // previous fields.
        setHeaderFields(response.allHeaderFields(), url);
        return true;
    }

    private String temporaryFilePath() {
        try {
            return File.createTempFile("download", ".tmp", new File(cachePath)).getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Unpacks the cached zip of the URL into the cache: each entry under the URL of its name relative to the zip's. */
    public boolean unzipURL(URL url, Document document) {
        // The uuid only names the edition in the failure log.
        return unzip(url, null, document.uuid());
    }

    /** Unpacks the cached zip of the URL into the folder. */
    public boolean unzipURL(URL url, String directoryPath) {
        return unzip(url, directoryPath, directoryPath);
    }

    /**
     * With a folder, entries are written under it; without one, each goes to a temporary file and
     * then into the cache under its own URL. owner only appears in the log.
     */
    private boolean unzip(URL url, String directoryPath, String owner) {
        try {
            ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(filePathForURL(url))));
            try {
                byte[] buffer = new byte[16384];
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.isDirectory())
                        continue;
                    // Backslash separators are turned into slashes so that names resolve the same
                    // either way.
                    String name = entry.getName().replace('\\', '/');
                    File file;
                    if (directoryPath != null) {
                        File directory = new File(directoryPath).getCanonicalFile();
                        file = new File(directory, name).getCanonicalFile();
                        // Canonical paths resolve .. parts, so an entry such as ../x that lands
                        // outside the folder stops the whole unzip. Entries written before it
                        // stay, and the method returns false.
                        if (!file.getPath().startsWith(directory.getPath() + File.separator))
                            throw new IOException("entry outside the folder: " + name);
                        file.getParentFile().mkdirs();
                    } else {
                        file = File.createTempFile("unzip", ".tmp", new File(cachePath));
                    }

                    OutputStream output = new FileOutputStream(file);
                    try {
                        for (int count = zip.read(buffer); count != -1; count = zip.read(buffer))
                            output.write(buffer, 0, count);
                    } finally {
                        output.close();
                    }

                    if (directoryPath == null) {
                        // The name is percent-escaped and resolved against the zip's URL, so an
                        // entry a/p.html is cached as if it were fetched from a/p.html in the
                        // zip's folder.
                        URL entryURL = URLUtils.URLWithString(StringUtils.stringByAddingPercentEscapes(name, "UTF-8"), url);
                        if (entryURL == null || !setDataFromFile(file.getPath(), entryURL)) {
                            // A failed entry removes its temporary file and stops the unzip.
                            file.delete();
                            throw new IOException("cannot cache entry " + name);
                        }
                    }
                }
            } finally {
                zip.close();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            PPLog.Log("DocumentCache: unzip of %s for %s failed: %s", url, owner, e);
            return false;
        }
    }
}
