/*
 * Loads scaled bitmaps into ImageViews and keeps each decoded result in an in-memory map keyed by
 * source URL and target size. A request is served from the map if possible, otherwise decoded in
 * the background from a local file, otherwise queued. The queue hands requests to the document's
 * cache downloader with at most four downloads in flight, and each finished download decodes its
 * file and pulls the next request. Each view's tag holds the key of its latest request, so a late
 * decode for an older request is not shown on a reused view.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.Size;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PPImageViewBitmapLoader
{
	/**
	 * Filled only by AsyncLoader after a successful decode.
	 */
	private final HashMap<String, Bitmap> itemBitmaps = new HashMap<>();

	private final ArrayList<PendingLoad> pendingDownloads = new ArrayList<>();

	/**
	 * Counts downloads started whose callback has not yet run. It is compared against the limit of
	 * four in startNextLoad.
	 */
	private int activeDownloadCount = 0;

	private void startNextLoad()
	{
		// Takes requests first-in first-out. Local-file decodes do not count against the limit,
		// and requests whose view has been collected are dropped.
		while (!pendingDownloads.isEmpty() && activeDownloadCount < 4)
		{
			final PendingLoad load = pendingDownloads.get(0);
			pendingDownloads.remove(0);

			if (load.imageView.get() != null)
			{
				// The file may have arrived after the request was queued, so it can be decoded
				// without downloading.
				if (load.isDownloaded())
				{
					final AsyncLoader asyncLoader = new AsyncLoader(load.key, itemBitmaps, load.path, load.size, load.imageView.get());
					asyncLoader.execute();
				}
				else
				{
					activeDownloadCount++;
					load.document.cache().downloadURL(load.remoteImageUrl(), new RunnableWith<Boolean>()
					{
						@Override
						public void run(Boolean success)
						{
							if (success && load.imageView.get() != null)
							{
								final AsyncLoader asyncLoader = new AsyncLoader(load.key, itemBitmaps, load.path, load.size, load.imageView.get());
								asyncLoader.execute();
							}
							// Runs on success and on failure alike, so a failed download still
							// frees its slot and the queue keeps moving.
							activeDownloadCount--;
							startNextLoad();
						}
					});
				}
			}
		}
	}

	public void loadImageViewFromMemoryCache(Document document, ImageView imageView, URL srcUrl, Size size)
	{
		final String key = StringUtils.machineFormat("%s - %sx%s", srcUrl, size.width, size.height);

		if (itemBitmaps.containsKey(key))
		{
			// Image is in memory cache.
			imageView.setTag(key);
			Bitmap bitmap = itemBitmaps.get(key);
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
		}
		else
		{
			// Image is not in memory cache. Remove any existing bitmap on view.
			imageView.setImageBitmap(null);

			// With no URL the view stays blank and its tag is left unchanged.
			if (srcUrl != null)
			{
				imageView.setTag(key);
				String absolutePath = srcUrl.getPath();
				try
				{
					// The URI path decodes escapes, so %20 becomes a space, which the file lookup
					// needs; URL.getPath keeps the escapes.
					absolutePath = srcUrl.toURI().getPath();
				}
				catch (URISyntaxException urise)
				{
					// Harmless just use the original.
				}
				if (URLUtils.isFileURL(srcUrl) && FileManager.fileExistsAtPath(absolutePath))
				{
					// Image local and exists on disk. Read it async.
					final AsyncLoader asyncLoader = new AsyncLoader(key, itemBitmaps, absolutePath, size, imageView);
					asyncLoader.execute();
				}
				else
				{
					// Image is not local/downloaded yet. Queue the load request.
					pendingDownloads.add(new PendingLoad(document, key, srcUrl, absolutePath, size, imageView));
					// The request joins the end of the queue and starts at once if fewer than four
					// downloads are active.
					startNextLoad();
				}
			}
		}
	}

	private static class AsyncLoader extends AsyncTask<Void, Void, Bitmap>
	{
		private final String tag;
		private final WeakReference<HashMap<String, Bitmap>> imageStoreWeakReference;
		private final String path;
		private final Size size;
		private final WeakReference<ImageView> imageViewWeakReference;

		public AsyncLoader(String key, HashMap<String, Bitmap> map, String absolutePath, Size size, ImageView imageView)
		{
			tag = key;
			imageStoreWeakReference = new WeakReference<>(map);
			path = absolutePath;
			this.size = size;
			imageViewWeakReference = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... v)
		{
			// Names the worker thread after the file being decoded, so it can be identified in
			// thread dumps.
			Thread.currentThread().setName("PPImageViewBitmapLoader: " + path);

			return BitmapUtils.loadScaledBitmap(path, size);
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			final ImageView imageView = imageViewWeakReference.get();
			// The view may have been given a different key while this decode ran; the tag
			// comparison keeps the older image from replacing the newer request.
			if (imageView != null && result != null && tag.equals(imageView.getTag()))
			{
				imageView.setImageBitmap(result);
			}

			final HashMap<String, Bitmap> imageStore = imageStoreWeakReference.get();
			if (imageStore != null && result != null)
			{
				// The result is cached even when the view has moved on, so a later request for the
				// same key is a memory hit.
				imageStore.put(tag, result);
			}
		}
	}

	private static class PendingLoad
	{
		private final Document document;
		private final String key;
		private final URL url;
		private final String path;
		private final Size size;
		private final WeakReference<ImageView> imageView;

		private PendingLoad(Document document, String key, URL url, String path, Size size, ImageView imageView)
		{
			this.document = document;
			this.key = key;
			this.url = url;
			this.path = path;
			this.size = size;
			this.imageView = new WeakReference<>(imageView);
		}

		private boolean isDownloaded()
		{
			return URLUtils.isFileURL(url) && FileManager.fileExistsAtPath(path);
		}

		private URL remoteImageUrl()
		{
			URL documentRootUrl = URLUtils.URLWithString(document.sourceURL().getProtocol() + "://" + document.sourceURL().getHost() + "/");
			String documentLocalRoot = document.cache().cacheURLForURL(documentRootUrl).getPath();
			return URLUtils.URLWithString(url.getPath().substring(documentLocalRoot.length()), documentRootUrl);
		}
	}
}
