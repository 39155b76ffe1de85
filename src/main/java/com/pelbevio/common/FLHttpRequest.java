/*
 * Blocking HTTP helpers on HttpURLConnection with 15-second connect and read timeouts, plus
 * signing helpers that sort parameters by name. GET, form POST and multipart POST each open a
 * connection, read the whole reply as UTF-8 through read, and disconnect in finally. Any exception
 * is logged and turned into "", so callers cannot tell a failure from an empty reply. Being
 * blocking network calls, they must run off Android's main thread.
 */
package com.pelbevio.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

import android.util.Log;

/**
 * 同步http请求、签名
 */
public class FLHttpRequest {

	private static final String TAG = "FLHttpRequest";
	private static final int TIMEOUT = 15000;
	private static final String CHARSET = "UTF-8";

	/**
	 * Sorts a copy and leaves the caller's list alone; names compare with String.compareTo, so
	 * uppercase sorts before lowercase, and equal names keep their input order because
	 * Collections.sort is stable.
	 */
	private static List<NameValuePair> sort(List<NameValuePair> p) {
		List<NameValuePair> list = new ArrayList<NameValuePair>(p);
		Collections.sort(list, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair a, NameValuePair b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return list;
	}

	// 签名：按参数名排序后的 k=v 串的md5
	public static String gen_sig(List<NameValuePair> p) {
		// Pairs are joined with no separator and values are not encoded: b=2 and a=1 give the md5
		// of "a=1b=2", and a null value appends "null".
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : sort(p)) {
			sb.append(pair.getName()).append('=').append(pair.getValue());
		}
		return md5(sb.toString());
	}

	// 按参数名排序，每项以&结尾
	public static String arrAfterSortToString(List<NameValuePair> p) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : sort(p)) {
			// Names and values are URL-encoded, with null as empty: b="x y" and a=1 give
			// "a=1&b=x+y&".
			sb.append(encode(pair.getName())).append('=').append(encode(pair.getValue())).append('&');
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, CHARSET);
		} catch (Exception e) {
			return "";
		}
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(CHARSET));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Masks to 0..255 and pads to two hex digits, giving 32 lowercase characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// Codes 400 and above read the error stream, so a server error body is returned like a
		// normal reply; getResponseCode also sends the request if it has not gone yet.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// The loop ends at -1, and bytes are decoded once complete, so multi-byte characters split
		// across buffers stay intact.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), CHARSET);
	}

	// GET，失败返回""
	public static String connentUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			return read(conn);
		} catch (Exception e) {
			Log.e(TAG, "connentUrl " + url, e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 表单POST，失败返回""
	public static String HttpPost(String url, List<NameValuePair> postParams) {
		HttpURLConnection conn = null;
		try {
			String body = "";
			if (postParams != null) {
				body = arrAfterSortToString(postParams);
				// arrAfterSortToString leaves a trailing &, which is stripped here; the parameters
				// therefore go out in name order.
				if (body.endsWith("&")) {
					body = body.substring(0, body.length() - 1);
				}
			}
			byte[] data = body.getBytes(CHARSET);
			conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length is the UTF-8 byte count, not the char count, so non-ASCII text is sized
			// correctly.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			return read(conn);
		} catch (Exception e) {
			Log.e(TAG, "HttpPost " + url, e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// multipart POST，名为"image[]"的参数是本地文件路径，作为文件上传
	public static String post(String url, List<NameValuePair> params) {
		String boundary = "----FLBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Chunked streaming is used because the total length, which includes the file, is not
			// computed beforehand.
			conn.setChunkedStreamingMode(8192);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (NameValuePair pair : params) {
				out.writeBytes("--" + boundary + "\r\n");
				// Each pair named image[] is read as a file path, so several images can share the
				// name; a missing file throws and the whole request returns "".
				if ("image[]".equals(pair.getName())) {
					File f = new File(pair.getValue());
					// Header text goes through UTF-8 so non-ASCII file names survive; writeBytes
					// keeps only the low byte of each char, so it is used only for ASCII lines.
					out.write(("Content-Disposition: form-data; name=\"" + pair.getName()
							+ "\"; filename=\"" + f.getName() + "\"\r\n").getBytes(CHARSET));
					out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					FileInputStream in = new FileInputStream(f);
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					in.close();
				} else {
					out.write(("Content-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n").getBytes(CHARSET));
					out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
					out.write((pair.getValue() == null ? "" : pair.getValue()).getBytes(CHARSET));
				}
				// A CRLF ends each part's content before the next boundary.
				out.writeBytes("\r\n");
			}
			// The closing boundary ends with "--"; with an empty params list only this line is
			// sent.
			out.writeBytes("--" + boundary + "--\r\n");
			out.close();
			return read(conn);
		} catch (Exception e) {
			Log.e(TAG, "post " + url, e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
