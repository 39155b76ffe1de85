/*
 * Loads images into ImageViews off the main thread, without mixing up recycled views. loadImage
 * answers from the memory cache when it can. Otherwise it puts an AsyncDrawable into the view,
 * holding the loading bitmap and a weak link to a new BitmapWorkerTask. Later calls use that
 * drawable to find, keep or cancel the view's pending task. The task decodes through the
 * subclass's processBitmap, stores the result under its key, and sets it only if the view still
 * shows that same task.
 */
package com.fl.image.browse.util;

import java.lang.ref.WeakReference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads bitmaps into ImageViews in the background, using the memory cache of an ImageCache.
 * Subclasses turn the data object into a Bitmap in processBitmap.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	/**
	 * This is on by default, so each loaded bitmap fades in from transparent over FADE_IN_TIME
	 * milliseconds.
	 */
	private boolean mFadeInBitmap = true;

	protected Context mContext;
	protected ImageWorkerAdapter mImageWorkerAdapter;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	public void loadImage(Object data, ImageView imageView) {
		if (data == null || imageView == null) {
			return;
		}
		String key = getKey(data);
		// With no cache set, every call starts a load.
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(key, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, key);
			// The placeholder goes in before the task runs, so getBitmapWorkerTask can find the
			// task from the view at once.
			imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task));
			// The pool executor lets several thumbnails decode in parallel.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		}
	}

	/** Loads item num of the adapter set with setAdapter. */
	public void loadImage(int num, ImageView imageView) {
		// Does nothing until setAdapter has been called.
		if (mImageWorkerAdapter != null) {
			loadImage(mImageWorkerAdapter.getItem(num), imageView);
		}
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/** Cache key of a data object; also tells whether two loads are for the same image. */
	protected String getKey(Object data) {
		// The default key is the object's string form, so a String path or URL is its own key.
		return String.valueOf(data);
	}

	protected abstract Bitmap processBitmap(Object data);

	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	/** Cancels the view's running load unless it is for the same key; true if a new load is needed. */
	public static boolean cancelPotentialWork(String key, ImageView imageView) {
		final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			// The same image is already on its way, so the running task is kept.
			if (key.equals(task.key)) {
				return false;
			}
			// cancel(true) may interrupt the task; its result is then dropped in onPostExecute.
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final String key;

		public BitmapWorkerTask(ImageView imageView, String key) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.key = key;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bitmap = null;
			// The decode is skipped when the task was cancelled, or when the view was collected or
			// has moved on to another load.
			if (!isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(params[0]);
			}
			// The bitmap is cached even if the view moved on during the decode, so a later load of
			// the same key is answered from memory.
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			final ImageView imageView = getAttachedImageView();
			if (!isCancelled() && bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/** The ImageView, if it still shows this task. */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			// A recycled view gets a new AsyncDrawable, so this check fails for the old task and
			// its result never lands in the wrong cell.
			return this == getBitmapWorkerTask(imageView) ? imageView : null;
		}
	}

	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The link is weak, so the drawable does not keep a finished task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(task);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			// Fades from a transparent layer to the bitmap instead of swapping the image in at
			// once.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** The list of items behind a worker: getItem(num) is passed to loadImage. */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
