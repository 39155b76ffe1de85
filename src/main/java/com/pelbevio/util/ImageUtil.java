/*
 * Image helpers for the device gallery: listing media-store images, decoding a file at reduced
 * size, and rotating a bitmap or an image file. rotateImageFile decodes the source, turns it with
 * rotate and writes the result as JPEG. scaleImageFile and getImageFolder work on their own.
 */
package com.pelbevio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.pelbevio.model.FileModel;

public class ImageUtil {

	/** Every image in the media store; file_name is the name of its folder. */
	public static List<FileModel> getImageFolder(Context context) {
		List<FileModel> list = new ArrayList<FileModel>();
		// The column order fixes the cursor indices read below: 0 id, 1 path, 2 folder name, 3
		// orientation in degrees.
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION };
		// Rows come back with the most recently modified first.
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor yields an empty list.
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			FileModel model = new FileModel();
			model.setfile_id(c.getString(0));
			model.setfile_path(c.getString(1));
			model.setfile_name(c.getString(2));
			model.setfile_rotate(c.getInt(3));
			list.add(model);
		}
		c.close();
		return list;
	}

	/** Decodes the file down-sampled so that its longer side is about size pixels. */
	public static Bitmap scaleImageFile(File file, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass reads only the dimensions and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// Doubles the sample while one more halving still keeps the longer side at or above size.
		// Example: longer 3000 and size 700 give 1500 and 750, which pass, then 375, which fails,
		// so sample 4 decodes to 750. A size of 0 or less keeps sample 1.
		while (size > 0 && longer / (sample * 2) >= size) {
			sample *= 2;
		}
		// Fresh options turn inJustDecodeBounds off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		// Null input and whole turns, including negative ones such as -360, return the same bitmap
		// object unchanged.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// Filtering is on for smoother edges, and the source bitmap is left as it was.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/** Writes src turned by degrees to dst as JPEG; nothing to do for 0 degrees in place. */
	public static void rotateImageFile(File src, File dst, int degrees) {
		// When dst differs from src, even a 0-degree turn re-encodes src into dst.
		if (degrees % 360 == 0 && src.equals(dst)) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
		// A source that cannot be decoded leaves dst untouched.
		if (bitmap == null) {
			return;
		}
		Bitmap rotated = rotate(bitmap, degrees);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			// Quality 90 JPEG, so even a PNG source is written as JPEG data under dst's name.
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
