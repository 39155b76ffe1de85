package com.fl.image.browse.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fl.image.browse.provider.KeyValueModel;
import com.pelbevio.model.FileModel;
import com.pelbevio.util.ImageUtil;

/**
 * Loads images of about imageSize pixels from an http(s) URL (downloaded once into the disk
 * cache), a local file path, a KeyValueModel (its value) or a FileModel (its path, rotated).
 */
public class ImageFetcher extends ImageWorker {
	private static final String TAG = "ImageFetcher";
	/**
	 * Width and height hold the same square target, set from imageSize in the constructor.
	 */
	private int mImageWidth;
	private int mImageHeight;

	public ImageFetcher(Context context, int imageSize) {
		super(context);
		mImageWidth = imageSize;
		mImageHeight = imageSize;
	}

	@Override
	protected String getKey(Object data) {
		if (data instanceof KeyValueModel) {
			return ((KeyValueModel) data).getValue();
		}
		if (data instanceof FileModel) {
			// The rotation is part of the key, so the same file at two angles is cached as two
			// bitmaps.
			return ((FileModel) data).getfile_path() + "#" + ((FileModel) data).getfile_rotate();
		}
		return super.getKey(data);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		if (data instanceof FileModel) {
			final FileModel file = (FileModel) data;
			final Bitmap bitmap = decodeSampledBitmapFromFile(file.getfile_path(), mImageWidth, mImageHeight);
			// A failed decode or an angle of 0 skips the rotation.
			return bitmap == null || file.getfile_rotate() == 0 ? bitmap : ImageUtil.rotate(bitmap, file.getfile_rotate());
		}
		String path = data instanceof KeyValueModel ? ((KeyValueModel) data).getValue() : String.valueOf(data);
		if (path == null) {
			return null;
		}
		// Only these two schemes are downloaded; anything else is read as a local path.
		if (path.startsWith("http://") || path.startsWith("https://")) {
			final File file = downloadBitmap(path);
			if (file == null) {
				return null;
			}
			path = file.getPath();
		}
		return decodeSampledBitmapFromFile(path, mImageWidth, mImageHeight);
	}

	/** Downloads urlString into the disk cache, unless it is there already; null on failure. */
	private File downloadBitmap(String urlString) {
		final ImageCache cache = getImageCache();
		// Without an ImageCache, the file goes under the app cache directory, still named by the
		// hashed URL.
		final File file = cache != null ? cache.getDiskCacheFile(urlString)
				: new File(mContext.getCacheDir(), ImageCache.hashKeyForDisk(urlString));
		// A non-empty file counts as a finished earlier download, because data is written to the
		// .tmp file first and only renamed once it is complete.
		if (file.exists() && file.length() > 0) {
			return file;
		}
		file.getParentFile().mkdirs();
		final File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			// Any status other than 200 gives null, and nothing is written.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			final OutputStream out = new FileOutputStream(tmp);
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			// A failed rename also gives null.
			return tmp.renameTo(file) ? file : null;
		} catch (Exception e) {
			Log.e(TAG, "Error in downloadBitmap " + urlString, e);
			// Deletes a partial temp file so it is never taken for a finished download.
			tmp.delete();
			return null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills in outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// The sample size doubles while halving once more still stays at or above both targets.
		// Example: a 1000x800 image with a target of 200 goes to 2 (500x400), then 4 (250x200),
		// and stops before 8 (125x100).
		while (options.outHeight / (inSampleSize * 2) >= reqHeight
				&& options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
