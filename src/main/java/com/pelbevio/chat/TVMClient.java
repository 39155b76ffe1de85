/*
 * Sends a PostRequest as a multipart POST on the caller's thread and turns the reply into an
 * UploadResponse. loopj's RequestParams assembles the form fields and the file, and its entity is
 * streamed over HttpURLConnection with a fixed length. The whole reply is read as UTF-8 and passed
 * with the status code to the given UploadResponseHanlder, which decides success.
 */
package com.pelbevio.chat;

import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 同步执行上传请求（在调用者的线程上）；https 用 HttpURLConnection（旧 HttpClient 的 SSL 在新系统上不可用）
 */
public class TVMClient {
	private static TVMClient sInstance;

	/**
	 * Lazily created singleton; the class keeps no per-request state.
	 */
	public static synchronized TVMClient getInstance() {
		if (sInstance == null) {
			sInstance = new TVMClient();
		}
		return sInstance;
	}

	/** 失败时返回 null */
	public UploadResponse processRequest(PostRequest request, UploadResponseHanlder handler) {
		HttpURLConnection conn = null;
		try {
			RequestParams params = new RequestParams();
			// Every value is sent as its String.valueOf text, so a null value becomes the text
			// "null".
			for (Map.Entry<String, Object> e : request.params.entrySet()) {
				params.put(e.getKey(), String.valueOf(e.getValue()));
			}
			File file = new File(request.filePath);
			// The file stream is handed to RequestParams and read only when the entity is written
			// below; a missing file throws here and the method returns null.
			params.put(request.fileFieldName, new FileInputStream(file), file.getName(), request.fileType);
			HttpEntity entity = params.getEntity();
			conn = (HttpURLConnection) new URL(request.url).openConnection();
			conn.setDoOutput(true);
			// getContentLength also writes the closing boundary of loopj's multipart body
			conn.setFixedLengthStreamingMode((int) entity.getContentLength());
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();
			int code = conn.getResponseCode();
			// Codes 400 and above are read from the error stream, so a server error body still
			// reaches the handler.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, ending the loop; a null error stream leaves the
			// body empty.
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			// The body is decoded only after all bytes are collected, so multi-byte UTF-8
			// characters split across buffers stay intact.
			return handler.handleResponse(code, body.toString("UTF-8"));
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
