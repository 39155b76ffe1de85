/*
 * Application entry point. It publishes the app context in static fields and starts the Baidu map
 * manager with a listener that only logs network and key errors. It also owns one background
 * thread for chat work.
 */
package com.pelbevio.chat;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class ChatApplication extends Application {

	public static Context mContext;
	public static BMapManager mBMapManager = null;
	// 聊天后台任务按提交顺序执行
	private static final ScheduledExecutorService sExecutor = Executors.newSingleThreadScheduledExecutor();

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// ChatDataBaseHelper and MyUserInfo read GlobalData.sContext lazily, so it is set before
		// anything else here.
		GlobalData.sContext = mContext;
		mBMapManager = new BMapManager(this);
		mBMapManager.init(null, new MKGeneralListener() {
			@Override
			public void onGetNetworkState(int error) {
				Log.w("ChatApplication", "map network error " + error);
			}

			@Override
			public void onGetPermissionState(int error) {
				Log.w("ChatApplication", "map key error " + error);
			}
		});
	}

	public static void execute(Runnable r) {
		sExecutor.execute(r);
	}

	public static void executeDelayed(Runnable r, long delayMillis) {
		// Delayed tasks run on the same single thread, so a long-running task pushes them past
		// their delay.
		sExecutor.schedule(r, delayMillis, TimeUnit.MILLISECONDS);
	}
}
