package com.fl.image.browse.util;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import com.pelbevio.common.FLFile;

/**
 * Bitmaps in a memory LruCache, downloaded image files in a disk cache folder. One cache per
 * unique name is kept for the whole process.
 */
public class ImageCache {
	private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	public ImageCache(Context context, String uniqueName) {
		mDiskCacheDir = getDiskCacheDir(context, uniqueName);
		mDiskCacheDir.mkdirs();
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageCache findOrCreateCache(FragmentActivity activity, String uniqueName) {
		ImageCache cache = sCaches.get(uniqueName);
		if (cache == null) {
			cache = new ImageCache(activity.getApplicationContext(), uniqueName);
			sCaches.put(uniqueName, cache);
		}
		return cache;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null && mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/** The file that holds (or will hold) the downloaded data for key. */
	public File getDiskCacheFile(String key) {
		return new File(mDiskCacheDir, hashKeyForDisk(key));
	}

	/** uniqueName under the SD card root ("pelbevio/cache"), or under the app cache without one. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		final String sdPath = FLFile.getSDPath();
		return sdPath != null ? new File(sdPath, uniqueName) : new File(context.getCacheDir(), uniqueName);
	}

	public static String hashKeyForDisk(String key) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(key.hashCode());
		}
	}
}
