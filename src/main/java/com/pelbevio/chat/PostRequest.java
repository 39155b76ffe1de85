/*
 * Immutable description of one multipart upload: the form params, target URL, file path, file MIME
 * type and file field name; TVMClient reads these package-private fields to build the body.
 */
package com.pelbevio.chat;

import java.util.Map;

/**
 * multipart POST 请求：表单参数加一个文件
 */
public class PostRequest {
	final Map<String, Object> params;
	final String url;
	final String filePath;
	final String fileType;
	final String fileFieldName;

	public PostRequest(Map<String, Object> params, String url, String filePath, String fileType, String fileFieldName) {
		this.params = params;
		this.url = url;
		this.filePath = filePath;
		this.fileType = fileType;
		this.fileFieldName = fileFieldName;
	}
}
