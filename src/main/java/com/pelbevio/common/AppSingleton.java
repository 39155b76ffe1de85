/*
 * Process-wide mutable state: the instance lists hang off a lazily created singleton, while the
 * static fields are reached through the class. Only getInstance is synchronized; the lists and
 * flags are plain fields shared by every caller.
 */
package com.pelbevio.common;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.widget.TextView;

import com.pelbevio.model.Estate;
import com.pelbevio.model.FileModel;
import com.pelbevio.widget.BadgeView;

/**
 * 全局状态
 */
public class AppSingleton {

	private static AppSingleton instance = null;

	/**
	 * Open activities; CommonAndroid's exit dialog finishes each one and clears the list.
	 */
	public List<Activity> listA = new ArrayList<Activity>();
	public List<String> listVipUserID = new ArrayList<String>();
	public List<String> listChatUserID = new ArrayList<String>();
	public List<Estate> list_near_by = new ArrayList<Estate>();

	public static List<FileModel> listFileImg = new ArrayList<FileModel>();
	public static List<FileModel> listFileImgSend = new ArrayList<FileModel>();
	public static boolean isClearCache = false;
	public static boolean isLoginChanged = false;
	public static boolean isRunningBackground = false;
	// 1 聊天通知 2 公告通知
	public static int isFromNotify = 0;
	public static int unReadCount = 0;
	public static String newNumber = "";
	public static BadgeView badgeView;
	public static TextView rtv_chat_record;

	public static synchronized AppSingleton getInstance() {
		if (instance == null) {
			instance = new AppSingleton();
		}
		return instance;
	}
}
