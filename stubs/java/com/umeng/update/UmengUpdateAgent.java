// Stand-in for Umeng update (not available here): no update server, so update() reports "no update" (status 1) to the listener on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static volatile UmengUpdateListener listener;

	public static void update(Context context) {
		// Posted, so a listener set right after update() gets the answer.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				UmengUpdateListener l = listener;
				if (l != null) {
					l.onUpdateReturned(1, null);
				}
			}
		});
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	// Not reached: no update is ever reported.
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
