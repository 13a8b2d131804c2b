/*
 * Lets callers address a per-page image store by filtered page numbers. Each per-page call is
 * translated through the filter's getOriginalPageNumber and forwarded, so images stay stored under
 * original page numbers.
 */
package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.util.RunnableWith;

public class KGFilteredImageStore implements DocumentImageStore {
	public KGFilteredImageStore(DocumentImageStore imgSource, KGFilteredDataSource filter) {
		mImageSource = imgSource;
		mFilter = filter;
	}
	
	@Override
	public boolean hasImageForPageNumber(int number, String sizeHint) {
		// A number past the filtered count becomes -1 before it reaches the underlying store.
		int ai = mFilter.getOriginalPageNumber(number);
		return mImageSource.hasImageForPageNumber(ai, sizeHint);
	}
	
	@Override
	public Bitmap imageForPageNumber(int number, String sizeHint) {
		int ai = mFilter.getOriginalPageNumber(number);
		return mImageSource.imageForPageNumber(ai, sizeHint);
	}
	
	@Override
	public Bitmap imageForPageNumber(int number, String sizeHint, int loadSize) {
		int ai = mFilter.getOriginalPageNumber(number);
		return mImageSource.imageForPageNumber(ai, sizeHint, loadSize);
	}
	
	@Override
	public void releaseMemory() {
		// Passed through untranslated, so it acts on the whole underlying store, including pages
		// the filter hides.
		mImageSource.releaseMemory();
	}
	
	@Override
	public void removeAllImages() {
		// Clears images for every source page, not only the filtered ones.
		mImageSource.removeAllImages();
	}
	
	@Override
	public void removeImageForPageNumber(int number, String sizeHint) {
		int ai = mFilter.getOriginalPageNumber(number);
		mImageSource.removeImageForPageNumber(ai, sizeHint);
	}
	
	@Override
	public void removeImagesForPageNumber(int number) {
		int ai = mFilter.getOriginalPageNumber(number);
		mImageSource.removeImagesForPageNumber(ai);
	}
	
	@Override
	public void saveImage(Bitmap img, int number, String sizeHint) {
		int ai = mFilter.getOriginalPageNumber(number);
		// The image is saved under the original page number, so lookups made directly on the
		// underlying store find it too.
		mImageSource.saveImage(img, ai, sizeHint);
	}
	
	@Override
	public boolean threadedImageForPageNumber(int number, String sizeHint, int loadSize, RunnableWith<Bitmap> completion) {
		int ai = mFilter.getOriginalPageNumber(number);
		// The completion and the returned flag come straight from the underlying store.
		return mImageSource.threadedImageForPageNumber(ai, sizeHint, loadSize, completion);
	}


	private final DocumentImageStore mImageSource;
	private final KGFilteredDataSource mFilter;



}
