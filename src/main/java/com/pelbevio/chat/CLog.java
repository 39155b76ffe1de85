/*
 * Thin wrapper over android.util.Log: errors go out with their stack trace under one fixed tag,
 * and debug lines only when enabled.
 */
package com.pelbevio.chat;

import android.util.Log;

public class CLog {

	private static final String TAG = "pelbevio";

	public static void e(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}

	public static void d(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}
}
