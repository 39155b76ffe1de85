/*
 * Immutable result of one upload: a success flag and the key the server sent, which can be
 * non-empty even when the flag is false.
 */
package com.pelbevio.chat;

/**
 * 上传结果：服务器给文件的 key
 */
public class UploadResponse {
	private final boolean mSuccess;
	private final String mKey;

	public UploadResponse(boolean success, String key) {
		mSuccess = success;
		mKey = key;
	}

	public boolean requestWasSuccessful() {
		return mSuccess;
	}

	public String getKey() {
		return mKey;
	}
}
