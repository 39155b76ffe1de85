/*
 * Static helpers for the soft keyboard, network state, foreground detection and an exit dialog. On
 * confirm, the exit path stops the message service, finishes every activity in AppSingleton.listA,
 * then the parent activity if there is one, and finally the calling activity.
 */
package com.pelbevio.common;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.pelbevio.R;
import com.pelbevio.chat.GlobalData;
import com.pelbevio.chat.SendMessageProcessor;

/**
 * 系统及界面常用方法
 */
public final class CommonAndroid {

	// 隐藏软键盘
	public static void hideKeyboard(Activity a) {
		View v = a.getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (v == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// 进入界面时不弹出软键盘
	public static void HiddenSoftInputMode(Activity a) {
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifi() {
		// Reads the global context from GlobalData and returns false while that is null.
		Context c = GlobalData.sContext;
		if (c == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// 程序是否已不在前台
	public static boolean isBackground(Context c) {
		// Returns false when no process list is available or none has this package name, so an
		// unknown state counts as foreground.
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
		if (list == null) {
			return false;
		}
		for (RunningAppProcessInfo info : list) {
			if (info.processName.equals(c.getPackageName())) {
				// Any importance other than foreground, including visible, counts as background.
				return info.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	// 退出程序确认框，确认后关闭所有界面
	public static void ShowDialogCloseApplication(final Activity a, String msg) {
		// The dialog is built on the parent activity when this one is embedded in another.
		new AlertDialog.Builder(a.getParent() != null ? a.getParent() : a)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SendMessageProcessor.getInstance().stopMsgService();
						List<Activity> list = AppSingleton.getInstance().listA;
						// Iterates a copy, so the loop is not affected if listA changes while
						// activities finish.
						for (Activity act : new ArrayList<Activity>(list)) {
							act.finish();
						}
						// Cleared afterwards so the list holds no finished activities.
						list.clear();
						if (a.getParent() != null) {
							a.getParent().finish();
						}
						// The caller is finished last, whether or not it was in listA.
						a.finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
