/*
 * A Parcelable chat contact holding a uuid and a user name, both empty strings by default.
 * writeToParcel writes the two strings in the same order the Parcel constructor reads them, and
 * CREATOR rebuilds instances through that constructor, so the two orders must stay matched.
 */
package com.privarel.chatapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbevio.chat.JIDUtils;

/**
 * 聊天对象
 */
public class UserInfo implements Parcelable {

	private String uuid = "";
	private String userName = "";

	public UserInfo() {
	}

	protected UserInfo(Parcel in) {
		uuid = in.readString();
		userName = in.readString();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	// 帐号 = uuid@聊天域名
	public String getAccount() {
		// The account is derived from uuid on every call rather than stored, so setUuid changes it
		// too.
		return JIDUtils.formatAccount(uuid);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(userName);
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
