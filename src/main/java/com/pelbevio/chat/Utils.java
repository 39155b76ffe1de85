/*
 * Static helpers for external storage checks, directory and file naming, intent lookup,
 * relative-time text, and saving and scaling bitmaps. writeBmpToFile chains several of them: it
 * makes sure the image directory exists, picks a free name and writes a JPEG at quality 90.
 */
package com.pelbevio.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import com.pelbevio.common.FLFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * SD 卡、文件和图片的工具方法
 */
public class Utils {
	/**
	 * 1 MiB; any less usable space counts as full.
	 */
	private static final long MIN_FREE_BYTES = 1024 * 1024;

	public static boolean isSDCardUnavailable() {
		// Any state other than mounted, including mounted read-only, counts as unavailable.
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSDCardBusy() {
		// The shared state means the card is exported over USB mass storage.
		return Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSDCardFull() {
		return Environment.getExternalStorageDirectory().getUsableSpace() < MIN_FREE_BYTES;
	}

	/** SD 卡上的图片目录，以 / 结尾 */
	public static String getImageRoot() {
		return makeDir(FLFile.file_path_image);
	}

	/** SD 卡上的语音目录，以 / 结尾 */
	public static String getAudioRoot() {
		return makeDir(FLFile.file_path_voice);
	}

	/**
	 * Also returns the path when the directory already exists, in which case mkdirs does nothing.
	 */
	private static String makeDir(String path) {
		new File(path).mkdirs();
		return path;
	}

	/** dir 下名为 name 的文件路径；已存在时在扩展名前加序号 */
	public static String getUniqueFileName(String dir, String name) {
		File file = new File(dir, name);
		// Only the last dot splits base and extension: with a.b.jpg and a.b_1.jpg taken, "a.b.jpg"
		// yields a.b_2.jpg; a name with no dot gets the suffix at its end.
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "_" + i + ext);
		}
		return file.getAbsolutePath();
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** 距现在的时间描述，seconds 为相隔秒数 */
	public static String computeFromNowStr(long seconds) {
		// Integer division floors: 119 gives "1分钟前" and 7199 gives "1小时前"; negative input falls
		// into the first branch.
		if (seconds < 60) {
			return "刚刚";
		} else if (seconds < 3600) {
			return seconds / 60 + "分钟前";
		} else if (seconds < 86400) {
			return seconds / 3600 + "小时前";
		}
		return seconds / 86400 + "天前";
	}

	/** 以 JPEG 存到图片目录，返回路径，失败时返回 "" */
	public static String writeBmpToFile(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		// The random UUID name makes a clash unlikely, and getUniqueFileName still adds a suffix
		// if one occurs.
		String path = getUniqueFileName(getImageRoot(), UUID.randomUUID().toString() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return path;
		} catch (IOException e) {
			CLog.e(e);
			return "";
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					CLog.e(e);
				}
			}
		}
	}

	/** 缩放成 width x height 的新图 */
	public static Bitmap compressBitmap(Bitmap bmp, int width, int height, Bitmap.Config config) {
		// A null source or a non-positive size returns the input bitmap itself rather than a copy.
		if (bmp == null || width <= 0 || height <= 0) {
			return bmp;
		}
		Bitmap out = Bitmap.createBitmap(width, height, config);
		// A null source rect stretches the whole bitmap into the target, so the aspect ratio holds
		// only if the caller derives height from it, as SmartImageView does; the filter flag
		// smooths the scaling.
		new Canvas(out).drawBitmap(bmp, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}
}
