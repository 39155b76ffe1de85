// Stand-in for Umeng analytics (not available here): no statistics are sent; online parameters are those set in onlineParams ("" when unset), with the app's share text as set in the Umeng console.
package com.umeng.analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.content.Context;

public class MobclickAgent {
	public static final Map<String, String> onlineParams = new ConcurrentHashMap<String, String>();

	static {
		onlineParams.put("appshare", "推荐一款找房应用给你: http://app.example/");
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		String value = onlineParams.get(key);
		return value == null ? "" : value;
	}
}
