/*
 * Performs a one-time wipe of the app's private storage directories, spread across two launches
 * and tracked by empty marker files in the files directory. On a launch with no done marker and no
 * started marker, onApplicationCreate renames the top-level entries that are not on a keep list by
 * appending a suffix. If any rename succeeded it writes the started marker, otherwise the done
 * marker. A later launch that finds the started marker deletes the suffixed entries on a
 * background thread, then writes done and removes started. Once done exists, launches only record
 * the files directory.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SandboxReset {

    /**
     * Suffix that flags an entry for deletion on a later launch, e.g. cache.db is renamed to
     * cache.db.PugpigBoltSandboxReset.
     */
    private static final String MARK_TO_CLEAN = ".PugpigBoltSandboxReset";
    /**
     * The done marker stops all further work; the started marker means entries have been renamed
     * and still await deletion.
     */
    private static final String MARK_DONE = "PugpigBoltSandboxReset.done";
    private static final String MARK_STARTED = "PugpigBoltSandboxReset.started";
    private static final String FILES_DIR = "FilesDir";

    private static SandboxReset sharedInstance;
    /**
     * Maps a directory label to its File; the FilesDir entry is the base for both marker paths.
     */
    private final Map<String, File> fileDirs = new HashMap<>();

    public static SandboxReset sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SandboxReset();
        }
        return sharedInstance;
    }

    public void onApplicationCreate(Context context) {
        // Runs the check once per instance, since after the first call the map already holds the
        // files directory.
        if (fileDirs.size() == 0) {
            App.getLog().d("Checking sandbox");

            fileDirs.put(FILES_DIR, context.getFilesDir());

            if (!FileUtils.fileExistsAtPath(getFilesDirPath() + MARK_DONE)) {

                // The other directories are only looked up while work remains, so a finished reset
                // touches just the files directory.
                initFileDirs(context);

                if (!FileUtils.fileExistsAtPath(getFilesDirPath() + MARK_STARTED)) {
                    // Failed renames are not counted, so if nothing could be renamed the reset is
                    // recorded as done at once and nothing is deleted.
                    if (markAllUnwantedFiles() > 0) {
                        markAsStarted();
                    } else {
                        markAsDone();
                    }
                } else {
                    // Deletion runs off the calling thread, and done is written only after it
                    // finishes, so a process killed midway leaves started in place and the
                    // deletion runs again on the next launch.
                    new Thread("Sandbox reset") {
                        @Override
                        public void run() {
                            sharedInstance.cleanUp();
                        }
                    }.start();
                }

            }

            App.getLog().i("Sandbox Done");
        }
    }

    private void initFileDirs(Context context) {
        fileDirs.put("CacheDir", context.getCacheDir());
        fileDirs.put("ObbDir", context.getObbDir());
        fileDirs.put("ExternalFilesDir", context.getExternalFilesDir(null));
        fileDirs.put("ExternalCacheDir", context.getExternalCacheDir());
        fileDirs.put("CodeCacheDir", context.getCodeCacheDir());
        fileDirs.put("NoBackupFilesDir", context.getNoBackupFilesDir());
    }

    private int markAllUnwantedFiles() {
        App.getLog().i("Mark all files start");
        int filesMarkedTotal = 0;
        // Only the top level of each directory is listed; a renamed folder is later removed as a
        // single entry.
        for (String dirName : fileDirs.keySet()) {
            File baseDir = fileDirs.get(dirName);
            if (baseDir != null) {
                File[] unwantedFiles = baseDir.listFiles();
                if (unwantedFiles != null) {
                    for (File unwantedFile : unwantedFiles) {
                        // Kept: any .dex file, instant-run but only in the files directory, the
                        // app log, the listed crash-reporting and Firebase lock entries, names
                        // starting with androidx., and names ending in AudioDownloadData.
                        if (!(unwantedFile.getName().endsWith(".dex")
                                || (dirName.equals(FILES_DIR) && unwantedFile.getName().equals("instant-run"))
                                || unwantedFile.getName().equals("PugpigBolt.log")
                                || unwantedFile.getName().equals(".Fabric")
                                || unwantedFile.getName().equals("generatefid.lock")
                                || unwantedFile.getName().equals(".com.google.firebase.crashlytics")
                                || unwantedFile.getName().startsWith("androidx.")
                                || unwantedFile.getName().endsWith("AudioDownloadData")
                        )
                        ) {
                            App.getLog().i("Mark clean = %s", unwantedFile.getAbsolutePath());
                            boolean result = unwantedFile.renameTo(new File(unwantedFile.getAbsolutePath() + MARK_TO_CLEAN));
                            if (result) {
                                filesMarkedTotal++;
                            }
                        }
                    }
                }
            }
        }
        App.getLog().i("Mark all files done = %s", filesMarkedTotal);
        return filesMarkedTotal;
    }

    private void removeDir(File baseDir) {
        if (baseDir != null && baseDir.exists()) {
            // Only names ending with the suffix are deleted, so files created after marking
            // survive.
            String[] residualFilesNames = baseDir.list();
            if (residualFilesNames != null) {
                for (String name : residualFilesNames) {
                    if (name.endsWith(MARK_TO_CLEAN)) {
                        // Each deletion has its own try, so one failure is logged and the loop
                        // goes on with the remaining entries.
                        try {
                            App.getLog().i("Clearing %s", (baseDir.getName() + "/" + name.replace(MARK_TO_CLEAN, "")));
                            FileUtils.removeItemAtPath(baseDir.getAbsolutePath() + "/" + name);
                        } catch (Exception e) {
                            App.getLog().i("Error %s", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    private void cleanUp() {
        App.getLog().i("Clean up start");
        for (File baseDir : fileDirs.values()) {
            if (baseDir != null) {
                removeDir(baseDir);
            }
        }
        // Written even when some deletions failed, so leftover suffixed entries are not retried.
        markAsDone();
        App.getLog().i("Clean up done");
    }

    private void markAsStarted() {
        FileUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_STARTED);
    }

    private void markAsDone() {
        FileUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_DONE);
        // Done is written before started is removed; because done is checked first, a stop between
        // the two still counts as finished.
        FileUtils.removeItemAtPath((getFilesDirPath() + MARK_STARTED));
    }

    private String getFilesDirPath() {
        // The trailing slash lets callers append a marker name directly; this needs the FilesDir
        // entry, which onApplicationCreate puts first.
        return fileDirs.get(FILES_DIR).getPath() + '/';
    }

}
