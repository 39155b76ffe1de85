/*
 * A process-wide bitmap cache keyed by names made from URLs through FLFile.changeUrlToName, with
 * an optional PNG copy in the cache folder on external storage. get falls back to that file when
 * memory misses and loads the bitmap back into memory. put writes the file only when asked. Every
 * method that touches the map is synchronized on the single instance.
 */
package com.pelbevio.widget;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelbevio.common.FLFile;

/**
 * 网络图片缓存：内存，可同时存到 SD卡/pelbevio/cache/ 下。键一律转为文件名形式
 */
public class NetImageViewCache {

	private static NetImageViewCache instance = null;
	/**
	 * Holds bitmaps with no size limit; entries leave only through remove or clear.
	 */
	private final HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();

	public static synchronized NetImageViewCache getInstance() {
		if (instance == null) {
			instance = new NetImageViewCache();
		}
		return instance;
	}

	public String changeUrlToName(String url) {
		return FLFile.changeUrlToName(url);
	}

	private File cacheFile(String name) {
		String sd = FLFile.getSDPath();
		// Without an external storage path the result is null, and every caller then treats the
		// disk copy as absent.
		return sd == null ? null : new File(sd + "/pelbevio/cache/" + name);
	}

	public synchronized boolean containsKey(String name) {
		return map.containsKey(changeUrlToName(name));
	}

	// 内存或文件中是否有
	public synchronized boolean isBitmapExit(String url) {
		String name = changeUrlToName(url);
		if (map.containsKey(name)) {
			return true;
		}
		File f = cacheFile(name);
		// A file counts only if it also decodes, and a successful check leaves the bitmap loaded
		// in memory.
		return f != null && f.exists() && get(name) != null;
	}

	// 内存中没有时从文件读入内存
	public synchronized Bitmap get(String url) {
		String name = changeUrlToName(url);
		Bitmap b = map.get(name);
		if (b == null) {
			File f = cacheFile(name);
			if (f != null && f.exists()) {
				b = BitmapFactory.decodeFile(f.getAbsolutePath());
				if (b != null) {
					map.put(name, b);
				}
			}
		}
		return b;
	}

	public synchronized void put(String url, Bitmap bitmap, Boolean toFile) {
		String name = changeUrlToName(url);
		map.put(name, bitmap);
		File f = cacheFile(name);
		// The memory entry is stored either way, but the PNG is written only when toFile is true
		// and the folder already exists; a null Boolean counts as false.
		if (toFile != null && toFile && f != null && FLFile.isFolderExists(f.getParent())) {
			try {
				FileOutputStream out = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				// On failure the partial file is deleted, so a later get does not decode a broken
				// copy.
				f.delete();
			}
		}
	}

	public synchronized void remove(String url) {
		// Only the memory entry goes; a disk copy stays, and get will load it again.
		map.remove(changeUrlToName(url));
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		// Clears memory only; files on disk remain.
		map.clear();
	}
}
