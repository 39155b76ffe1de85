/*
 * Shows a remote image: setImageUrl serves a hit from a process-wide LRU cache, otherwise shows
 * the optional loading resource and downloads on AsyncTask's thread pool, optionally scaled to a
 * thumbnail. The result is posted back to the view's thread and applied only if the view still
 * wants that URL. A DeferredBinder can hold the load until its bindAll runs.
 */
package com.pelbevio.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络加载图片的 ImageView；isThumb 时缩成屏幕宽度四分之一的缩略图
 */
public class SmartImageView extends ImageView {
	/**
	 * Holds at most 40 bitmaps, since LruCache's default sizeOf counts each entry as 1; shared by
	 * every instance.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(40);

	/**
	 * Read when setImageUrl is called, so set it first; later changes do not affect a load already
	 * queued.
	 */
	public boolean isThumb = false;
	private String mUrl;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param fallbackResource 加载失败时显示，可为 null
	 * @param loadingResource 加载中显示，可为 null
	 * @param binder 不为 null 时推迟到 binder.bindAll 再加载
	 */
	public void setImageUrl(final String url, final Integer fallbackResource, Integer loadingResource, DeferredBinder binder) {
		// Recorded before any async work; the completion check compares against this latest URL.
		mUrl = url;
		Bitmap cached = sCache.get(url);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		if (loadingResource != null) {
			setImageResource(loadingResource);
		}
		// Captured now so a deferred load uses the thumbnail mode in force at request time.
		final boolean thumb = isThumb;
		Runnable load = new Runnable() {
			@Override
			public void run() {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = download(url, thumb);
						if (bitmap != null) {
							// Cached even if the view has since moved to another URL, so a later
							// request for this URL is a cache hit.
							sCache.put(url, bitmap);
						}
						post(new Runnable() {
							@Override
							public void run() {
								// Drops the result when setImageUrl was called again with a
								// different URL in the meantime, as with a reused list row.
								if (!url.equals(mUrl)) {
									return;
								}
								if (bitmap != null) {
									setImageBitmap(bitmap);
								} else if (fallbackResource != null) {
									setImageResource(fallbackResource);
								}
							}
						});
					}
				});
			}
		};
		if (binder != null) {
			binder.defer(load);
		} else {
			load.run();
		}
	}

	private static Bitmap download(String url, boolean thumb) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// A quarter of the screen width, and the height keeps the aspect ratio: an 800x600
			// image on a 720-wide screen becomes 180x135.
			int width = (int) (GlobalData.SCREEN_WIDTH * 0.25);
			// width is 0 when SCREEN_WIDTH is under 4, and then the full-size image is kept.
			if (thumb && bitmap != null && width > 0) {
				bitmap = Utils.compressBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), Bitmap.Config.ARGB_8888);
			}
			return bitmap;
		} catch (Exception e) {
			CLog.e(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
