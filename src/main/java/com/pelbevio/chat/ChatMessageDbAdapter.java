/*
 * Singleton data-access layer for chat messages in chat.db. Writes go through toValues, which maps
 * each ChatMessage field to a column. Reads go through query, which joins each message row to its
 * attachment row and rebuilds ChatMessage objects by column position. Every database call sits in
 * a try/catch that logs through CLog, so a failure shows up as an empty list, a count of 0 or
 * false, not as an exception.
 */
package com.pelbevio.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.privarel.chatapp.data.ChatMessage;
import com.privarel.chatapp.data.ChatMessage.MESSAGE_TYPE;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息表（peer_chat），每条消息按 (msg_id, from_uid) 唯一；读出的消息带上附件
 */
public class ChatMessageDbAdapter {
	/**
	 * Rows per page in getChatMsgsOfAccountOrderByTime.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Shared by both unread counters; getUnReadChatMsgsOfAccount spells out the same condition
	 * with the m. prefix.
	 */
	private static final String UNREAD = "is_in_bound=1 AND msg_status<>100";
	/**
	 * The column order here fixes the cursor indexes used in query: 0-18 are message columns and
	 * 19-26 are attachment columns. The LEFT JOIN keeps messages that have no attachment; for
	 * those, the attachment columns come back NULL. Callers append the rest of the WHERE clause,
	 * including ORDER BY and LIMIT.
	 */
	private static final String SELECT = "SELECT m.id, m.msg_id, m.from_account, m.to_account, m.resource, m.body, m.time, "
			+ "m.message_type, m.from_user_name, m.from_uid, m.to_user_name, m.duration, m.width, m.height, m.draw, "
			+ "m.extension, m.is_in_bound, m.msg_status, m.need_send_read, "
			+ "a.msg_id, a.att_key, a.att_type, a.local_file_path, a.width, a.height, a.draw, a.duration FROM "
			+ ChatDataBaseHelper.TABLE_MESSAGE + " m LEFT JOIN " + ChatDataBaseHelper.TABLE_ATTACHMENT
			+ " a ON a.msg_id=m.msg_id WHERE ";

	private static ChatMessageDbAdapter sInstance;

	public static synchronized ChatMessageDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new ChatMessageDbAdapter();
		}
		return sInstance;
	}

	private SQLiteDatabase db() {
		return ChatDataBaseHelper.getInstance().getWritableDatabase();
	}

	private ContentValues toValues(ChatMessage msg) {
		ContentValues v = new ContentValues();
		v.put("id", msg.getId());
		v.put("msg_id", msg.getMsgId());
		v.put("from_account", msg.getFrom());
		v.put("to_account", msg.getTo());
		v.put("chat_to_account", JIDUtils.formatAccount(msg.getThread()));
		v.put("from_uid", msg.getFromUid());
		v.put("from_user_name", msg.getFromUserName());
		v.put("to_user_name", msg.getToUserName());
		v.put("body", msg.getBody());
		v.put("time", msg.getTime());
		v.put("message_type", msg.getMessageType().toString());
		v.put("duration", msg.getDuration());
		v.put("width", msg.getWidth());
		v.put("height", msg.getHeight());
		v.put("draw", msg.getDraw());
		v.put("extension", msg.getExtension());
		v.put("resource", msg.getResource());
		v.put("is_in_bound", msg.getIsInBound());
		v.put("msg_status", msg.getMsgStatus());
		v.put("need_send_read", msg.isNeedSend() ? 1 : 0);
		return v;
	}

	public void insertChatMessage(ChatMessage msg) {
		try {
			// Because of UNIQUE (msg_id, from_uid), a repeated message replaces the old row.
			// SQLite REPLACE deletes and reinserts, so the row gets a new _id, which moves it
			// within the _id tie-break among messages with equal times.
			db().insertWithOnConflict(ChatDataBaseHelper.TABLE_MESSAGE, null, toValues(msg), SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			CLog.e(e);
		}
	}

	public void updateChatMessage(ChatMessage msg) {
		try {
			// Overwrites every column of the row that matches msg_id and from_uid; if no row
			// matches, nothing changes.
			db().update(ChatDataBaseHelper.TABLE_MESSAGE, toValues(msg), "msg_id=? AND from_uid=?",
					new String[] { msg.getMsgId(), msg.getFromUid() });
		} catch (Exception e) {
			CLog.e(e);
		}
	}

	/** 把 fromUid 发出的 msgId 消息标为已读 */
	public void updateChatMessageAsRead(String fromUid, String msgId) {
		ContentValues v = new ContentValues();
		v.put("msg_status", ChatMessage.MSG_STATUS_READ);
		try {
			db().update(ChatDataBaseHelper.TABLE_MESSAGE, v, "from_uid=? AND msg_id=?", new String[] { fromUid, msgId });
		} catch (Exception e) {
			CLog.e(e);
		}
	}

	public int getUnreadChatMsg(int uid) {
		// The int uid is compared as text against from_uid.
		return count("from_uid=? AND " + UNREAD, new String[] { String.valueOf(uid) });
	}

	public int getUnreadChatMsgAll() {
		return count(UNREAD, null);
	}

	private int count(String where, String[] args) {
		try {
			// queryNumEntries returns a long, which is narrowed to int here.
			return (int) DatabaseUtils.queryNumEntries(db(), ChatDataBaseHelper.TABLE_MESSAGE, where, args);
		} catch (Exception e) {
			CLog.e(e);
			return 0;
		}
	}

	public List<ChatMessage> getUnReadChatMsgsOfAccount(String account) {
		return query("m.chat_to_account=? AND m.is_in_bound=1 AND m.msg_status<>100 ORDER BY m.time, m._id", new String[] { account });
	}

	/** 一页消息，时间倒序（同一时间按存入先后），跳过已缓存的 offset 条 */
	public List<ChatMessage> getChatMsgsOfAccountOrderByTime(String account, int offset) {
		// offset counts the messages already loaded: offset 0 gives the newest 20, and offset 20
		// gives the next 20 older ones.
		return query("m.chat_to_account=? ORDER BY m.time DESC, m._id LIMIT " + PAGE_SIZE + " OFFSET ?",
				new String[] { account, String.valueOf(offset) });
	}

	public List<ChatMessage> getChatMsgsOfAccountOnlyImage(String account) {
		return query("m.chat_to_account=? AND m.message_type=? ORDER BY m.time",
				new String[] { account, MESSAGE_TYPE.image.toString() });
	}

	public boolean deleteChatMsgsOfAccount(String account) {
		try {
			db().delete(ChatDataBaseHelper.TABLE_MESSAGE, "chat_to_account=?", new String[] { account });
			return true;
		} catch (Exception e) {
			CLog.e(e);
			return false;
		}
	}

	public void delete() {
		try {
			db().delete(ChatDataBaseHelper.TABLE_MESSAGE, null, null);
		} catch (Exception e) {
			CLog.e(e);
		}
	}

	private List<ChatMessage> query(String where, String[] args) {
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		Cursor c = null;
		try {
			c = db().rawQuery(SELECT + where, args);
			while (c.moveToNext()) {
				ChatMessage msg = new ChatMessage();
				msg.setId(c.getString(0));
				msg.setMsgId(c.getString(1));
				msg.setFrom(c.getString(2));
				msg.setTo(c.getString(3));
				msg.setResource(c.getString(4));
				msg.setBody(c.getString(5));
				msg.setTime(c.getLong(6));
				msg.setMessageType(type(c.getString(7)));
				msg.setFromUserName(c.getString(8));
				msg.setFromUid(c.getString(9));
				msg.setToUserName(c.getString(10));
				msg.setDuration(c.getFloat(11));
				msg.setWidth(c.getInt(12));
				msg.setHeight(c.getInt(13));
				msg.setDraw(c.getInt(14));
				msg.setExtension(c.getString(15));
				msg.setInBound(c.getInt(16));
				msg.setMsgStatus(c.getInt(17));
				msg.setNeedSendRead(c.getInt(18) == 1);
				// Column 19 is a.msg_id, which is NULL when the LEFT JOIN found no attachment row;
				// in that case the message builds its own attachment.
				if (!c.isNull(19)) {
					Attachment att = new Attachment();
					att.setMsgId(c.getString(19));
					att.setAttKey(c.getString(20));
					// Attachment type names use the same MESSAGE_TYPE enum and fall back the same
					// way.
					att.setAttType(type(c.getString(21)));
					att.setLocalFilePath(c.getString(22));
					att.setWidth(c.getInt(23));
					att.setHeight(c.getInt(24));
					att.setDraw(c.getInt(25));
					att.setDuration(c.getFloat(26));
					msg.setAttachment(att);
				} else {
					msg.generateAttachment();
				}
				list.add(msg);
			}
		} catch (Exception e) {
			// If a failure happens mid-read, the rows built so far are still returned.
			CLog.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	private static MESSAGE_TYPE type(String name) {
		try {
			// valueOf throws on null or on an unknown name; both map to unknown, so one bad row
			// does not end the read.
			return MESSAGE_TYPE.valueOf(name);
		} catch (Exception e) {
			return MESSAGE_TYPE.unknown;
		}
	}
}
