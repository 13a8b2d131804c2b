package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

/** Images of an edition's pages (snapshots, thumbnails), each kept by page number and a size hint (an orientation). */
public interface DocumentImageStore {

	boolean hasImageForPageNumber(int pageNumber, String sizeHint);

	Bitmap imageForPageNumber(int pageNumber, String sizeHint);

	/** The image loaded at 1/loadSize of its size (0 or 1: full size). */
	Bitmap imageForPageNumber(int pageNumber, String sizeHint, int loadSize);

	/**
	 * Loads the image away from the calling thread and passes it to completion there; false, and completion is not
	 * called, when this store does not load images that way.
	 */
	boolean threadedImageForPageNumber(int pageNumber, String sizeHint, int loadSize, RunnableWith<Bitmap> completion);

	void saveImage(Bitmap image, int pageNumber, String sizeHint);

	void removeImageForPageNumber(int pageNumber, String sizeHint);

	void removeImagesForPageNumber(int pageNumber);

	void removeAllImages();

	/** Lets go of the images held in memory. */
	void releaseMemory();
}
