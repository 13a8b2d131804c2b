/*
 * Exposes one fixed file, shared-image.png in the cache "sharing" folder, to other apps as a
 * read-only PNG through a content provider. getSharedFilePath creates the folder and gives the
 * path writers use, and getSharedFileUri finds this provider's authority from the providers in the
 * current process and builds the matching content URI. openFile and query ignore the incoming URI
 * and always refer to that same file, so each new share replaces the image an earlier share
 * exposed. query reports the display name and size columns.
 */
package com.altero.pugpig.sharing;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.OpenableColumns;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FileSharingProvider extends ContentProvider {
    /**
     * Null until getSharedFileUri finds this provider's entry; stays null, and is retried, if the
     * lookup finds none.
     */
    private static String cachedAuthority = null;
    private static final String[] supportedColumns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /**
     * Truncating copy; newLength must not exceed original.length or arraycopy throws, which query
     * avoids by passing the count of filled slots.
     */
    private static Object[] copyOf(Object[] original, int newLength) {
        Object[] result = new Object[newLength];

        System.arraycopy(original, 0, result, 0, newLength);

        return result;
    }

    private static String[] copyOf(String[] original, int newLength) {
        String[] result = new String[newLength];

        System.arraycopy(original, 0, result, 0, newLength);

        return result;
    }

    /**
     * Builds the same path as getSharedFilePath but does not create the folder or check that the
     * file exists; a failure to resolve the cache directory becomes FileNotFoundException.
     */
    private File getFileForUri() throws FileNotFoundException {
        try {
            String resourcePath = StringUtils.stringByAppendingPathComponent(Application.context().getCacheDir().getCanonicalPath(), "sharing");
            resourcePath = StringUtils.stringByAppendingPathComponent(resourcePath, "shared-image.png");
            return new File(resourcePath);
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
    }

    /**
     * Creates the "sharing" folder if needed and returns the full image path, or null if the cache
     * directory cannot be resolved canonically.
     */
    static String getSharedFilePath() {
        try {
            String sharingPath = StringUtils.stringByAppendingPathComponent(Application.context().getCacheDir().getCanonicalPath(), "sharing");

            FileManager.createDirectoryAtPath(sharingPath, false);

            return StringUtils.stringByAppendingPathComponent(sharingPath, "shared-image.png");
        } catch (IOException e) {
            return null;
        }
    }

    static Uri getSharedFileUri() {
        if (cachedAuthority == null) {
            ActivityManager activityManager = (ActivityManager) Application.context().getSystemService(Context.ACTIVITY_SERVICE);
            String processName = "";

            for (RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                if (process.pid == Process.myPid()) {
                    processName = process.processName;
                    break;
                }
            }

            List<ProviderInfo> providers = Application.context().getPackageManager().queryContentProviders(processName, Process.myUid(), 0);

            if (providers.size() > 0) {
                for (ProviderInfo info : providers) {
                    if (info.name.equals(FileSharingProvider.class.getName())) {
                        cachedAuthority = info.authority;
                        break;
                    }
                }
            }
        }

        return cachedAuthority == null ? null : Uri.parse("content://" + cachedAuthority + "/shared-image.png");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    /**
     * Always PNG, matching the format ShareManager writes to the shared path.
     */
    @Override
    public String getType(Uri uri) { return "image/png"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFileForUri();
        // Opens read-only whatever mode is asked; ParcelFileDescriptor.open throws
        // FileNotFoundException if no image has been written yet.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Only DISPLAY_NAME and SIZE are answered, in the caller's order, and other names are skipped:
     * a projection of {DISPLAY_NAME, "other", SIZE} gives columns [DISPLAY_NAME, SIZE] with values
     * ["shared-image.png", file length]. The cursor has a single row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            int index = 0;

            // A null projection asks for both supported columns.
            if (projection == null) {
                projection = supportedColumns;
            }

            File file = getFileForUri();

            String[] columns = new String[projection.length];
            Object[] values = new Object[projection.length];

            for (String name : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(name)) {
                    columns[index] = OpenableColumns.DISPLAY_NAME;
                    values[index++] = file.getName();
                } else if (OpenableColumns.SIZE.equals(name)) {
                    columns[index] = OpenableColumns.SIZE;
                    values[index++] = file.length();
                }
            }

            // The arrays are trimmed to the filled count; if no requested column was supported,
            // the method falls through and returns null.
            if (index > 0) {
                columns = copyOf(columns, index);
                values = copyOf(values, index);

                MatrixCursor cursor = new MatrixCursor(columns, 1);

                cursor.addRow(values);

                return cursor;
            }
        } catch (FileNotFoundException e) {
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external updates"); }

}
