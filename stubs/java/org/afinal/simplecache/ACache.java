// Stand-in for ASimpleCache's ACache (not available here): a file cache in the app's cache dir, one file per key.
package org.afinal.simplecache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class ACache {
	private static final Map<String, ACache> instances = new HashMap<String, ACache>();
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static synchronized ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		ACache cache = instances.get(dir.getPath());
		if (cache == null) {
			cache = new ACache(dir);
			instances.put(dir.getPath(), cache);
		}
		return cache;
	}

	private File file(String key) {
		return new File(dir, String.valueOf(key.hashCode()));
	}

	public synchronized void put(String key, String value) {
		File tmp = new File(dir, file(key).getName() + ".tmp");
		try {
			dir.mkdirs();
			Files.write(tmp.toPath(), value.getBytes(StandardCharsets.UTF_8));
			if (!tmp.renameTo(file(key))) {
				tmp.delete();
			}
		} catch (IOException e) {
			tmp.delete();
		}
	}

	// null when the key was never put or the file cannot be read.
	public synchronized String getAsString(String key) {
		File f = file(key);
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}
}
