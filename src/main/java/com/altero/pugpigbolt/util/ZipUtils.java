/*
 * Extracts each entry of a zip stream under a destination folder, creating parent folders for
 * files and the folders named by directory entries. Entries whose resolved path lands outside the
 * destination are logged and skipped. The result is true only when the entry list is read to its
 * end; an IOException or OutOfMemoryError stops extraction, is logged, and leaves the result
 * false.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility for exploding a zip file into a target location.
 */
public class ZipUtils {

	public static boolean unzip(InputStream inputStream, String outputDir) {
		boolean success = false;
		try {
			File destDir = new File(outputDir);
			String destDirPath = destDir.getCanonicalPath();
			byte[] buffer = new byte[4096];
			ZipInputStream zis = new ZipInputStream(inputStream);
			while (true) {
				ZipEntry file = zis.getNextEntry();
				if (file == null) {
					zis.close();
					success = true;
					break;
				}
				// Backslashes become forward slashes so entry names using them still split into
				// folders.
				String outPath = FileUtils.appendPath(outputDir, file.getName().replace("\\", "/"));
				File outFile = new File(outPath);
				// Canonical resolution removes ".." steps, so a name like "../x" resolves outside
				// and fails the check below; requiring the separator stops a sibling such as
				// "out2" matching "out".
				String outDirPath = outFile.getCanonicalPath();
				// Only extract entries that resolve inside the destination folder
				if (outDirPath.equals(destDirPath) || outDirPath.startsWith(destDirPath + File.separator)) {
					// A trailing slash marks a directory entry.
					if (!outPath.endsWith("/")) {
						// Make sure intermediate folders have been created
						String parentFolder = outFile.getParent();
						if (parentFolder != null) {
							FileUtils.createDirectoryAtPath(parentFolder, true);
						}
						// File
						OutputStream outStream = new FileOutputStream(outPath);
						// Once the entry's data is used up, available() drops to zero and ends the
						// copy.
						for (; zis.available() > 0; ) {
							int read = zis.read(buffer, 0, buffer.length);
							if (read > 0) {
								outStream.write(buffer, 0, read);
							} else {
								break;
							}
						}
						outStream.flush();
						outStream.close();
					} else {
						//Store a directory
						FileUtils.createDirectoryAtPath(outPath, true);
					}

				} else {
					App.getLog().d("Unzip failed - file outside sandbox %s", outPath);
				}
				// Closing the entry skips any unread data, including for rejected entries, so the
				// next entry can be read.
				zis.closeEntry();
			}
		} catch (IOException | OutOfMemoryError e) {
			App.getLog().d("Exception unzipping %s: %s", outputDir, e);
		}
		if (!success) {
			App.getLog().d("Unzip failed: %s", outputDir);
		}
		return success;
	}

}
