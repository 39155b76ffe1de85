// Stand-in for the Tencent open SDK (not available here): no QQ sign-in; login completes on the main thread with a made-up openid/token for this machine.
package com.tencent.tauth;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
	public static final String LOCAL_OPENID = "LOCALQQOPENID0001";
	public static final String LOCAL_TOKEN = "local-qq-token";
	private boolean signedIn;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return signedIn;
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject values = new JSONObject();
				try {
					values.put("openid", LOCAL_OPENID);
					values.put("access_token", LOCAL_TOKEN);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				signedIn = true;
				listener.onComplete(values);
			}
		});
	}

	public void logout(Context context) {
		signedIn = false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
