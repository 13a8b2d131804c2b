/*
 * Clears leftover entries from the app's storage directories over two launches. On the first
 * launch it renames each top-level entry that is not on a keep list by appending a suffix, then
 * writes a started marker. A later launch deletes the renamed entries on a background thread and
 * writes a done marker. Marker files in the files directory decide which phase runs, and the
 * fileDirs map, filled once per instance, is shared by every step.
 */
package com.altero.pugpig.net;

import android.content.Context;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SandboxReset
{
	/**
	 * Maps a label to a directory root. A null value, as getExternalFilesDir can return, is
	 * skipped by every loop. Only FilesDir is stored before the done check, so the other roots are
	 * added only when a reset may still run.
	 */
	private Map <String, File> fileDirs = new HashMap<>();

	/**
	 * Suffix that selects entries for deletion: removeDir acts only on names ending with it, so
	 * the rename in markAllUnwantedFiles is what dooms an entry.
	 */
	private static final String MARK_TO_CLEAN = ".KGSandboxReset";
	/**
	 * Both markers start with KG, so markAllUnwantedFiles never renames them inside FilesDir.
	 */
	private static final String MARK_STARTED  = "KGSandboxReset.started";
	private static final String MARK_DONE     = "KGSandboxReset.done";

	private static final String FILES_DIR     = "FilesDir";


	private void cleanUp()
	{
		PPLog.Log("SandboxReset: Clean up start");

		// FilesDir is in the map as well, so its marked entries are removed too.
		for (File fileDir : fileDirs.values()) {
			if (fileDir != null) {
				removeDir(fileDir);
			}
		}

		// Written after every root is walked; a failed delete is only logged, so done is still
		// recorded and the reset does not run again.
		markAsDone();

		PPLog.Log("SandboxReset: Clean up done");
	}

	private String getFilesDirPath()
	{
		// Requires FilesDir to be stored already, or this throws NullPointerException; the
		// trailing slash lets callers append a file name directly.
		return fileDirs.get(FILES_DIR).getPath() + "/";
	}

	private void initFileDirs(Context context)
	{
		fileDirs.put("CacheDir", 			   context.getCacheDir());
		fileDirs.put("ObbDir",   			   context.getObbDir());
		fileDirs.put("ExternalFilesDir", 	   context.getExternalFilesDir(null));
		fileDirs.put("ExternalCacheDir", 	   context.getExternalCacheDir());
		fileDirs.put("CodeCacheDir",	 	   context.getCodeCacheDir());
		fileDirs.put("NoBackupFilesDir",       context.getNoBackupFilesDir());
	}

	private int markAllUnwantedFiles()
	{
		PPLog.Log("SandboxReset: Mark all files start");

		int markedFiles = 0;

		for (String dirName : fileDirs.keySet()) {

			File fileDir = fileDirs.get(dirName);
			if (fileDir == null) {
				continue;
			}

			File[] files = fileDir.listFiles();
			if (files == null) {
				continue;
			}

			for (File file : files) {

				if (file.getName().endsWith(".dex"))							 continue; // lib
				if (dirName.equals(FILES_DIR) && file.getName().equals("instant-run")) continue; // Android Studio
				if (dirName.equals(FILES_DIR) && file.getName().startsWith("KG"))      continue; // Our files
				if (dirName.equals(FILES_DIR) && file.getName().startsWith("PP"))      continue; // Our files
				if (dirName.equals(FILES_DIR) && file.getName().equals("Library"))     continue; // Our files
				if (file.getAbsolutePath().contains("urbanairship"))				   continue;
				if (file.getName().equals("acsCookies"))						 	   continue;

				Helper.Log("SandboxReset: Mark clean = %s", file.getAbsolutePath());
				// Counts only successful renames: with three candidates where one rename fails,
				// the result is 2. A result of 0 lets onApplicationCreate write the done marker at
				// once.
				markedFiles += file.renameTo(new File(file.getAbsolutePath() + MARK_TO_CLEAN)) ? 1 : 0;
			}
		}

		PPLog.Log("SandboxReset: Mark all files done = %s", markedFiles);

		return markedFiles;
	}

	private void markAsDone()
	{
		DataUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_DONE);

		// Done is written before started is removed, so if only the first step happens the done
		// check still stops any further run.
		FileManager.removeItemAtPath(getFilesDirPath() + MARK_STARTED);
	}

	private void markAsStarted()
	{
		DataUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_STARTED);
	}

	private void removeDir(File dir)
	{
		if (dir == null || ! dir.exists()) {
			return;
		}

		String[] entries = dir.list();

		if (entries == null) {
			return;
		}

		for (String entry : entries) {

			// Entries without the suffix, including ones created after marking, are left in place.
			if (! entry.endsWith(MARK_TO_CLEAN)) {
				continue; // Not a marked file
			}

			// Each entry has its own try, so one failed delete does not stop the rest.
			try {
				PPLog.Log("SandboxReset: Clearing %s", dir.getName() + "/" + entry.replace(MARK_TO_CLEAN, ""));
				FileManager.removeItemAtPath(dir.getAbsolutePath() + "/" + entry);

			} catch (Exception e) {
				PPLog.Log("SandboxReset: Error %s", e.getMessage());
			}
		}
	}


	private static SandboxReset sharedInstance;

	public static SandboxReset sharedInstance()
	{
		if (sharedInstance == null) {
			sharedInstance = new SandboxReset();
		}

		return sharedInstance;
	}

	public void onApplicationCreate(Context context)
	{
		// FilesDir is stored before any early return, so every later call on this instance returns
		// here, even after the reset has finished.
		if (fileDirs.size() != 0) {
			return; // Already done
		}

		PPLog.Log("SandboxReset: Checking");

		fileDirs.put(FILES_DIR, context.getFilesDir());

		if (FileManager.fileExistsAtPath(getFilesDirPath() + MARK_DONE)) {
			// Cleanup already completed in the past. bail early
			return;
		}

		initFileDirs(context);

		if (! FileManager.fileExistsAtPath(getFilesDirPath() + MARK_STARTED)) {

			// First time set up, So check if all is fine

			if (FileManager.fileExistsAtPath(getFilesDirPath() + "KGDocuments")) {

				PPLog.Log("SandboxReset: KGDocuments found");
				markAsDone();

			} else if (markAllUnwantedFiles() > 0) {

				// Deletion is deferred to a later launch, which finds the started marker and takes
				// the else branch below.
				markAsStarted();

			} else {

				markAsDone(); // Nothing needed to be cleaned
			}

		} else {  // MARK_STARTED exists, We need to do a clean up

			// onApplicationCreate returns without waiting; cleanUp walks the fileDirs map filled
			// above.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Thread.currentThread().setName("KG Sandbox Reset");
					sharedInstance.cleanUp();
				}
			}).start();
		}

		PPLog.Log("SandboxReset: Done");
	}
}
