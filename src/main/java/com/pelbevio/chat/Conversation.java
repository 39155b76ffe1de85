/*
 * Plain holder for one chat thread, with fields that match the threads table columns: peer
 * account, peer name, last message text and last message time. Strings default to "" and the time
 * to 0.
 */
package com.pelbevio.chat;

/**
 * 会话：每个聊天对象一条
 */
public class Conversation {
	private String chatToAccount = "";
	private String chatToUserName = "";
	private String lastMsgText = "";
	private long lastMsgTime = 0;

	public String getChatToAccount() {
		return chatToAccount;
	}

	public void setChatToAccount(String chatToAccount) {
		this.chatToAccount = chatToAccount;
	}

	public String getChatToUserName() {
		return chatToUserName;
	}

	public void setChatToUserName(String chatToUserName) {
		this.chatToUserName = chatToUserName;
	}

	public String getLastMsgText() {
		return lastMsgText;
	}

	public void setLastMsgText(String lastMsgText) {
		this.lastMsgText = lastMsgText;
	}

	public long getLastMsgTime() {
		return lastMsgTime;
	}

	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}
}
