package com.pelbevio.chat;

import com.loopj.android.http.RequestParams;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

/**
 * 同步执行上传请求（在调用者的线程上）
 */
public class TVMClient {
	private static TVMClient sInstance;

	public static synchronized TVMClient getInstance() {
		if (sInstance == null) {
			sInstance = new TVMClient();
		}
		return sInstance;
	}

	/** 失败时返回 null */
	public UploadResponse processRequest(PostRequest request, UploadResponseHanlder handler) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			RequestParams params = new RequestParams();
			for (Map.Entry<String, Object> e : request.params.entrySet()) {
				params.put(e.getKey(), String.valueOf(e.getValue()));
			}
			File file = new File(request.filePath);
			params.put(request.fileFieldName, new FileInputStream(file), file.getName(), request.fileType);
			HttpPost post = new HttpPost(request.url);
			post.setEntity(params.getEntity());
			HttpResponse response = client.execute(post);
			return handler.handleResponse(response.getStatusLine().getStatusCode(),
					EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			CLog.e(e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
