/*
 * Lazy singleton for the signed-in user, loaded once from the local User table through DBHelper
 * and cached until clearInstance is called.
 */
package com.pelbevio.chat;

import android.content.Context;

import com.pelbevio.db.DBHelper;
import com.pelbevio.model.User;
import com.privarel.chatapp.data.UserInfo;

/**
 * 当前登录用户，取自本地User表；未登录时uuid、userName为""
 */
public class MyUserInfo extends UserInfo {

	private static MyUserInfo instance = null;
	private String password = "";

	public static synchronized MyUserInfo getInstance() {
		if (instance == null) {
			instance = new MyUserInfo();
			instance.setUuid("");
			instance.setUserName("");
			// If GlobalData.sContext is not set yet, the empty instance is cached anyway and stays
			// empty until clearInstance.
			Context c = GlobalData.sContext;
			User user = c == null ? null : DBHelper.getInstance(c).GetUserInfo();
			if (user != null) {
				instance.setUuid(String.valueOf(user.getUserID()));
				// A null name or password becomes "", so callers can use them without null checks.
				instance.setUserName(user.getUserName() == null ? "" : user.getUserName());
				instance.password = user.getMPwd() == null ? "" : user.getMPwd();
			}
		}
		return instance;
	}

	public static synchronized void clearInstance() {
		instance = null;
	}

	public String getJid() {
		return getAccount();
	}

	// 聊天服务器登录密码
	public String getPassword() {
		return password;
	}
}
