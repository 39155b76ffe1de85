/*
 * Loads bitmaps from the app's assets and caches them by path in one process-wide instance.
 * getDrawableFromAssets wraps the cached bitmap in a new drawable, and recycleAll frees every
 * cached bitmap and empties the cache, so later lookups decode again.
 */
package com.pelbevio.chat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * assets 图片（表情）缓存
 */
public class ResourceManager {
	/**
	 * Created on the first getInstance call; the Resources passed then are kept for the life of
	 * the process.
	 */
	private static ResourceManager sInstance;
	private final Resources mResources;
	private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

	private ResourceManager(Resources res) {
		mResources = res;
	}

	/**
	 * Arguments given after the first call are ignored because the existing instance is returned.
	 */
	public static synchronized ResourceManager getInstance(Resources res) {
		if (sInstance == null) {
			sInstance = new ResourceManager(res);
		}
		return sInstance;
	}

	/** 读不到时返回 null */
	public synchronized Bitmap getBitmapFromAssets(String path) {
		Bitmap bitmap = mBitmaps.get(path);
		// A recycled bitmap cannot be drawn, so it is decoded again and replaces the cache entry.
		if (bitmap == null || bitmap.isRecycled()) {
			InputStream in = null;
			try {
				in = mResources.getAssets().open(path);
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				CLog.e(e);
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						CLog.e(e);
					}
				}
			}
			// decodeStream returns null for undecodable data; such paths are not cached, so each
			// later call tries the decode again.
			if (bitmap != null) {
				mBitmaps.put(path, bitmap);
			}
		}
		return bitmap;
	}

	public Drawable getDrawableFromAssets(String path) {
		Bitmap bitmap = getBitmapFromAssets(path);
		// Each call creates a new drawable that shares the cached bitmap, so recycleAll also makes
		// drawables already handed out unusable.
		return bitmap == null ? null : new BitmapDrawable(mResources, bitmap);
	}

	public synchronized void recycleAll() {
		for (Bitmap bitmap : mBitmaps.values()) {
			bitmap.recycle();
		}
		mBitmaps.clear();
	}
}
