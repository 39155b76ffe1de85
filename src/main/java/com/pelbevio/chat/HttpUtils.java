/*
 * Blocking HTTP download helper; on Android it has to run off the main thread.
 */
package com.pelbevio.chat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/** GET url 存到 dest，成功返回 true */
	public static boolean downloadFile(String url, File dest) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 15 s to connect and 30 s of read inactivity before an IOException ends the
			// download.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// A non-200 reply returns false without creating or touching dest.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// The parent directories are created so that FileOutputStream can open dest.
			dest.getParentFile().mkdirs();
			in = conn.getInputStream();
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			CLog.e(e);
			// A failed transfer removes any partial file at dest.
			dest.delete();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				CLog.e(e);
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
