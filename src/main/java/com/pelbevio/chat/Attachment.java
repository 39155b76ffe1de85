/*
 * Holds one chat message attachment and carries it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must write and read the fields in the same order.
 * isPlaying is left out of both, so it comes back as 0 after unparcelling. Fields start as empty
 * strings, zeros and MESSAGE_TYPE.unknown, so a fresh instance has no nulls.
 */
package com.pelbevio.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.privarel.chatapp.data.ChatMessage.MESSAGE_TYPE;

/**
 * 消息附件（图片、语音）
 */
public class Attachment implements Parcelable {
	private String msgId = "";
	private String attKey = "";
	private MESSAGE_TYPE attType = MESSAGE_TYPE.unknown;
	private String localFilePath = "";
	private int width = 0;
	private int height = 0;
	private int draw = 0;
	private float duration = 0f;
	// 播放状态，只在内存中
	private int isPlaying = 0;

	public Attachment() {
	}

	public Attachment(Parcel in) {
		msgId = in.readString();
		attKey = in.readString();
		// The type travels by enum name, and valueOf throws IllegalArgumentException for a name
		// MESSAGE_TYPE does not have.
		attType = MESSAGE_TYPE.valueOf(in.readString());
		localFilePath = in.readString();
		width = in.readInt();
		height = in.readInt();
		draw = in.readInt();
		duration = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(msgId);
		dest.writeString(attKey);
		dest.writeString(attType.toString());
		dest.writeString(localFilePath);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(draw);
		dest.writeFloat(duration);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getAttKey() {
		return attKey;
	}

	public void setAttKey(String attKey) {
		this.attKey = attKey;
	}

	public MESSAGE_TYPE getAttType() {
		return attType;
	}

	public void setAttType(MESSAGE_TYPE attType) {
		this.attType = attType;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		// Null becomes an empty string, keeping the no-null default that writeToParcel and the
		// database insert pass on.
		this.localFilePath = localFilePath == null ? "" : localFilePath;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDraw() {
		return draw;
	}

	public void setDraw(int draw) {
		this.draw = draw;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public int getIsPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(int isPlaying) {
		this.isPlaying = isPlaying;
	}
}
