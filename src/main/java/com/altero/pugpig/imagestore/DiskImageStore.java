/*
 * Each call works directly on the files: paths are built from the folder, the page number and the
 * size hint, so page 3 with hint portrait is read from 3/portrait.png under the folder. Reads
 * check that the file exists before decoding.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Page images kept as PNG files in a folder: <folder>/<page number>/<size hint>.png. It holds nothing in memory. */
public class DiskImageStore implements DocumentImageStore {
	private final String path;

	public DiskImageStore(String path) {
		this.path = path;
	}

	private String pagePath(int pageNumber) {
		return StringUtils.stringByAppendingPathComponent(path, Integer.toString(pageNumber));
	}

	private String imagePath(int pageNumber, String sizeHint) {
		return StringUtils.stringByAppendingPathComponent(pagePath(pageNumber), sizeHint + ".png");
	}

	@Override
	public boolean hasImageForPageNumber(int pageNumber, String sizeHint) {
		return FileManager.isFileAtPath(imagePath(pageNumber, sizeHint));
	}

	@Override
	public Bitmap imageForPageNumber(int pageNumber, String sizeHint) {
		return hasImageForPageNumber(pageNumber, sizeHint) ? BitmapUtils.decodeFile(imagePath(pageNumber, sizeHint)) : null;
	}

	@Override
	public Bitmap imageForPageNumber(int pageNumber, String sizeHint, int loadSize) {
		if (!hasImageForPageNumber(pageNumber, sizeHint))
			return null;
		// The stream is closed on every path; an IOException, such as the file vanishing after the
		// check, yields null.
		try (InputStream stream = new FileInputStream(imagePath(pageNumber, sizeHint))) {
			return PPBitmapUtils.loadScaledBitmap(stream, loadSize);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public boolean threadedImageForPageNumber(final int pageNumber, final String sizeHint, final int loadSize, final RunnableWith<Bitmap> completion) {
		if (!hasImageForPageNumber(pageNumber, sizeHint))
			return false;
		// Returns true once the load is queued, before it runs; completion gets null if loading
		// fails.
		Dispatch.globalQueue(0).post(new Runnable() {
			public void run() {
				completion.run(imageForPageNumber(pageNumber, sizeHint, loadSize));
			}
		});
		return true;
	}

	@Override
	public void saveImage(Bitmap image, int pageNumber, String sizeHint) {
		// The page folder must exist before the file is written into it.
		FileManager.createDirectoryAtPath(pagePath(pageNumber), true);
		// PNG is lossless, so the quality of 100 has no effect on it.
		BitmapUtils.writeToFile(image, imagePath(pageNumber, sizeHint), Bitmap.CompressFormat.PNG, 100);
	}

	@Override
	public void removeImageForPageNumber(int pageNumber, String sizeHint) {
		FileManager.removeItemAtPath(imagePath(pageNumber, sizeHint));
	}

	@Override
	public void removeImagesForPageNumber(int pageNumber) {
		// Deleting the page folder drops every size hint of that page.
		FileManager.removeItemAtPath(pagePath(pageNumber));
	}

	@Override
	public void removeAllImages() {
		// Removes the store's own folder as well; saveImage creates the folders it needs again.
		FileManager.removeItemAtPath(path);
	}

	@Override
	public void releaseMemory() {
	}
}
