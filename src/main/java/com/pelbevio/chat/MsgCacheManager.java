/*
 * Holds the chat screen's messages in one list plus a map from msgKey to message. addMsg keeps the
 * two in step, so a message seen again replaces its earlier copy in place.
 */
package com.pelbevio.chat;

import com.privarel.chatapp.data.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天画面的消息缓存：同一个列表对象，按 msgKey 去重
 */
public class MsgCacheManager {
	private final List<ChatMessage> mMsgList = new ArrayList<ChatMessage>();
	private final Map<String, ChatMessage> mMsgMap = new HashMap<String, ChatMessage>();

	public List<ChatMessage> getMsgList() {
		return mMsgList;
	}

	public Map<String, ChatMessage> getMsgMap() {
		return mMsgMap;
	}

	/** 已有同一 msgKey 的消息时替换它 */
	public void addMsg(ChatMessage msg) {
		ChatMessage old = mMsgMap.put(msg.getMsgKey(), msg);
		if (old != null) {
			// indexOf compares with equals; if the old copy is no longer in the list, the new
			// message is appended instead.
			int index = mMsgList.indexOf(old);
			if (index >= 0) {
				mMsgList.set(index, msg);
				return;
			}
		}
		mMsgList.add(msg);
	}

	public void addMsgList(List<ChatMessage> list) {
		for (ChatMessage msg : list) {
			addMsg(msg);
		}
	}

	/** 按时间升序 */
	public void sortMsgList() {
		Collections.sort(mMsgList, new Comparator<ChatMessage>() {
			@Override
			public int compare(ChatMessage lhs, ChatMessage rhs) {
				// Compares instead of subtracting, because a long difference cast to int could
				// flip its sign; Collections.sort is stable, so messages with equal times keep
				// their order.
				return lhs.getTime() < rhs.getTime() ? -1 : (lhs.getTime() == rhs.getTime() ? 0 : 1);
			}
		});
	}
}
