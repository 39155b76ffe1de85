// Stand-in for the Sina Weibo SDK (not available here): no Weibo sign-in; authorize completes on the main thread with a made-up uid/token for this machine.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Weibo {
	public static final String LOCAL_UID = "1000000001";
	public static final String LOCAL_TOKEN = "local-weibo-token";
	private static Weibo instance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", LOCAL_TOKEN);
				values.putString("expires_in", "86400");
				values.putString("uid", LOCAL_UID);
				listener.onComplete(values);
			}
		});
	}
}
