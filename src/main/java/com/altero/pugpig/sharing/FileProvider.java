/*
 * Serves read-only descriptors for files under the app's files directory "Library" folder to other
 * apps through content URIs, limited to the file extensions listed in this provider's manifest
 * metadata. onCreate sets the static base path, and authority() lazily finds this provider's
 * registered authority and fills the extension whitelist by asking the package manager for the
 * providers in the current process. App code uses canShareURL and externalUriForURL to turn a file
 * URL into a content URI, and openFile maps it back through internalURLForUri and checks
 * canShareURL again before opening. The provider refuses to attach unless it is unexported and
 * grants URI permissions; inserts, updates and deletes throw.
 */
package com.altero.pugpig.sharing;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileProvider extends ContentProvider {
    /**
     * Canonical files directory plus "Library", set in onCreate; stays null if that path cannot be
     * resolved, and then canShareURL returns false for every URL.
     */
    private static String docBasePath;
    /**
     * Extension set built by authority(); a fresh empty set is made at the start of each lookup,
     * so it stays empty if no matching provider is found.
     */
    private static Set<String> cachedWhitelist;
    private static String cachedAuthority;

    /**
     * Returns the cached authority once found; otherwise scans the providers in this process for
     * one whose class name is FileProvider. It returns null without caching when the context,
     * activity manager or process list is missing, so a later call tries again.
     */
    private static String authority() {
        if (cachedAuthority == null && Application.context() != null) {
            cachedWhitelist = new HashSet<String>();
            ActivityManager activityManager = (ActivityManager) Application.context().getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager == null) {
                return null;
            }

            List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

            if (processes == null) {
                return null;
            }

            // If no running process matches this pid, the empty name is passed to
            // queryContentProviders.
            String processName = "";

            for (RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    processName = process.processName;
                    break;
                }
            }

            List<ProviderInfo> providers = Application.context().getPackageManager().queryContentProviders(processName, Process.myUid(), PackageManager.GET_META_DATA);

            if (providers.size() > 0) {
                for (ProviderInfo info : providers) {
                    if (info.name.equals(FileProvider.class.getName())) {
                        cachedAuthority = info.authority;

                        if (info.metaData != null) {
                            // The comma-separated list is trimmed per entry and empty entries are
                            // dropped, e.g. " pdf, epub ,," gives {"pdf", "epub"}; matching in
                            // canShareURL is exact string equality.
                            String allowed = info.metaData.getString("allowedExtensions");

                            if (allowed != null) {
                                String[] extensions = allowed.split(",");

                                for (String extension : extensions) {
                                    String ext = StringUtils.stringByTrimmingWhitespaceCharacters(extension);

                                    if (ext.length() > 0) {
                                        cachedWhitelist.add(ext);
                                    }
                                }
                            }
                        }

                        break;
                    }
                }
            }
        }

        return cachedAuthority;
    }

    /**
     * Calls authority() before whitelist(), so the whitelist is built by the time it is read. A
     * URL qualifies only if it is a file URL whose path starts with docBasePath and whose
     * extension is whitelisted.
     */
    public static boolean canShareURL(URL url) {
        if (url != null && authority() != null && docBasePath != null && URLUtils.isFileURL(url)) {
            String path = url.getPath();

            if (path.startsWith(docBasePath)) {
                String extension = StringUtils.stringPathExtension(path);

                if (whitelist().contains(extension)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static Uri externalUriForURL(URL url) {
        if (canShareURL(url)) {
            String path = url.getPath();

            if (path.startsWith(docBasePath)) {
                String relativePath = path.substring(docBasePath.length());
                return Uri.parse("content://" + StringUtils.stringByAppendingPathComponent(authority(), relativePath));
            }
        }

        return null;
    }

    /**
     * Inverse of externalUriForURL: accepts only the "content" scheme with this provider's
     * authority as host, and appends the URI path to docBasePath. Any other URI gives null, which
     * openFile turns into FileNotFoundException through canShareURL.
     */
    private static URL internalURLForUri(Uri uri) {
        if (uri.getScheme().equals("content") && uri.getHost().equals(authority())) {
            String path = uri.getPath();
            return URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(docBasePath, path));
        }

        return null;
    }

    /**
     * Runs authority() on demand; may still return null if no application context exists yet.
     */
    private static Set<String> whitelist() {
        if (cachedWhitelist == null) {
            authority();
        }

        return cachedWhitelist;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // Both checks run when the system attaches the provider, so a manifest entry that exports
        // it or omits grantUriPermissions fails at startup, not on first use.
        if (info.exported) {
            throw new SecurityException("Provider " + info.name + " must not be exported");
        }

        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider " + info.name + " must grant uri permissions");
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type is guessed from the file name extension in the URI string, and is null
        // when the extension is unknown.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {
        try {
            // Resolved canonically because canShareURL compares paths against this base by string
            // prefix.
            String filesPath = getContext().getFilesDir().getCanonicalPath();
            docBasePath = StringUtils.stringByAppendingPathComponent(filesPath, "Library");
        } catch (IOException e) {
            // If we can't resolve files path, leave docBasePath set to null, can't do anything
        }

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every request is mapped back to a file path and rechecked against the base path and
        // whitelist; the file is opened read-only whatever mode the caller asks for.
        URL url = internalURLForUri(uri);
        if (!canShareURL(url)) {
            throw new FileNotFoundException();
        }

        String path = url.getPath();
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries are not supported and always return null.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
