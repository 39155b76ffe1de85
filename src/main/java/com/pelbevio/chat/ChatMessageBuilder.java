/*
 * Builds outgoing ChatMessages: the sender fields come from MyUserInfo, the recipient and body
 * come from the caller, and inbound is set to 0.
 */
package com.pelbevio.chat;

import com.privarel.chatapp.data.ChatMessage;
import com.privarel.chatapp.data.ChatMessage.MESSAGE_TYPE;

/**
 * 构建发出的消息
 */
public class ChatMessageBuilder {

	/**
	 * Argument order differs here: the text comes first, while the sound and image builders take
	 * toAccount first.
	 */
	public static ChatMessage buildSendTextMsg(String text, String toAccount, String toUserName) {
		return build(MESSAGE_TYPE.text, toAccount, text, toUserName);
	}

	public static ChatMessage buildSendSoundMsg(String toAccount, String body, String toUserName) {
		return build(MESSAGE_TYPE.sound, toAccount, body, toUserName);
	}

	public static ChatMessage buildSendImgMsg(String toAccount, String body, String toUserName) {
		return build(MESSAGE_TYPE.image, toAccount, body, toUserName);
	}

	private static ChatMessage build(MESSAGE_TYPE type, String toAccount, String body, String toUserName) {
		MyUserInfo me = MyUserInfo.getInstance();
		ChatMessage msg = new ChatMessage();
		msg.setFrom(me.getJid());
		msg.setFromUid(me.getUuid());
		msg.setFromUserName(me.getUserName());
		msg.setTo(toAccount);
		msg.setToUserName(toUserName);
		msg.setMessageType(type);
		msg.setBody(body);
		// 0 marks the message as outgoing; the msg id, time and status are not set here.
		msg.setInBound(0);
		return msg;
	}
}
