package com.pelbevio.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析上传应答 {"code":0,"data":{"key":"..."}}
 */
public class UploadResponseHanlder {

	/**
	 * Success needs both HTTP 200 and a code of 0; a missing code counts as -1, so it fails. The
	 * key comes from data when that object exists, else from the top level, and is "" when absent.
	 */
	public UploadResponse handleResponse(int statusCode, String body) {
		try {
			JSONObject json = new JSONObject(body);
			JSONObject data = json.optJSONObject("data");
			String key = data != null ? data.optString("key") : json.optString("key");
			return new UploadResponse(statusCode == 200 && json.optInt("code", -1) == 0, key);
		} catch (JSONException e) {
			// A non-JSON body, including an empty one, gives a failed response with an empty key.
			CLog.e(e);
			return new UploadResponse(false, "");
		}
	}
}
