/*
 * Listener called with a newly received chat message.
 */
package com.pelbevio.chat;

import com.privarel.chatapp.data.ChatMessage;

public interface IChatMessageListener {
	void onReceiveNewMessage(ChatMessage chatMsg);
}
