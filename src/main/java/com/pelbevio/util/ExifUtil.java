/*
 * Reads an image's EXIF orientation tag and maps it to the degrees needed to turn the image
 * upright.
 */
package com.pelbevio.util;

import java.io.IOException;

import android.media.ExifInterface;

public class ExifUtil {

	/** Rotation in degrees stored in the image's EXIF orientation, 0 if none. */
	public static int getExifRotation(String imagePath) {
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Flipped or transposed orientations also land here and give 0, as does a missing tag,
			// which reads as ORIENTATION_NORMAL.
			default:
				return 0;
			}
		} catch (IOException e) {
			// An unreadable file also gives 0, so callers cannot tell a failure from an upright
			// image.
			return 0;
		}
	}
}
