/*
 * Keeps bitmaps in a concurrent map keyed by page number and size hint, so loading threads may
 * read while others write. loadSize is ignored and the threaded load is refused, so callers fall
 * back to the direct call.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/** Page images held in memory only (the thumbnails' cache, read from the loading threads too); releaseMemory lets go of them all. */
public class InMemoryImageStore implements DocumentImageStore {
	private final ConcurrentHashMap<String, Bitmap> images = new ConcurrentHashMap<String, Bitmap>();

	private static String key(int pageNumber, String sizeHint) {
		// Page 3 with hint portrait gives the key 3/portrait.
		return pageNumber + "/" + sizeHint;
	}

	@Override
	public boolean hasImageForPageNumber(int pageNumber, String sizeHint) {
		return images.containsKey(key(pageNumber, sizeHint));
	}

	@Override
	public Bitmap imageForPageNumber(int pageNumber, String sizeHint) {
		return images.get(key(pageNumber, sizeHint));
	}

	@Override
	public Bitmap imageForPageNumber(int pageNumber, String sizeHint, int loadSize) {
		return imageForPageNumber(pageNumber, sizeHint);
	}

	@Override
	public boolean threadedImageForPageNumber(int pageNumber, String sizeHint, int loadSize, RunnableWith<Bitmap> completion) {
		return false;
	}

	@Override
	public void saveImage(Bitmap image, int pageNumber, String sizeHint) {
		// ConcurrentHashMap rejects null values, so a null image is dropped.
		if (image != null)
			images.put(key(pageNumber, sizeHint), image);
	}

	@Override
	public void removeImageForPageNumber(int pageNumber, String sizeHint) {
		images.remove(key(pageNumber, sizeHint));
	}

	@Override
	public void removeImagesForPageNumber(int pageNumber) {
		Iterator<String> keys = images.keySet().iterator();
		while (keys.hasNext())
			if (keys.next().startsWith(pageNumber + "/"))
				keys.remove();
	}

	@Override
	public void removeAllImages() {
		images.clear();
	}

	@Override
	public void releaseMemory() {
		images.clear();
	}
}
