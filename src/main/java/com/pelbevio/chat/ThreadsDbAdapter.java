/*
 * Reads and writes the threads table in ChatDataBaseHelper's database, fetching the writable
 * database on every call. insertOrUpdateThread replaces a row on conflict,
 * getConversationsSortByTime lists rows newest first from an offset, and the two delete methods
 * remove one account's row or every row. Database errors are logged instead of thrown.
 */
package com.pelbevio.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话表：每个聊天账号一行
 */
public class ThreadsDbAdapter {
	private static ThreadsDbAdapter sInstance;

	public static synchronized ThreadsDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new ThreadsDbAdapter();
		}
		return sInstance;
	}

	private SQLiteDatabase db() {
		return ChatDataBaseHelper.getInstance().getWritableDatabase();
	}

	/**
	 * CONFLICT_REPLACE deletes the conflicting row and inserts the new one, so saving again for
	 * the same key overwrites the row instead of failing.
	 */
	public void insertOrUpdateThread(Conversation c) {
		ContentValues values = new ContentValues();
		values.put("chat_to_account", c.getChatToAccount());
		values.put("chat_to_user_name", c.getChatToUserName());
		values.put("last_msg_text", c.getLastMsgText());
		values.put("last_msg_time", c.getLastMsgTime());
		try {
			db().insertWithOnConflict(ChatDataBaseHelper.TABLE_THREADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			CLog.e(e);
		}
	}

	/** 按最后消息时间倒序，从 offset 开始；没有会话时返回 null */
	public List<Conversation> getConversationsSortByTime(int offset) {
		List<Conversation> list = new ArrayList<Conversation>();
		Cursor c = null;
		try {
			// In SQLite, LIMIT -1 means no limit, and OFFSET is only allowed together with a
			// LIMIT; offset 20 returns every row after the 20 newest.
			c = db().rawQuery("SELECT chat_to_account, chat_to_user_name, last_msg_text, last_msg_time FROM "
					+ ChatDataBaseHelper.TABLE_THREADS + " ORDER BY last_msg_time DESC LIMIT -1 OFFSET ?",
					new String[] { String.valueOf(offset) });
			while (c.moveToNext()) {
				Conversation con = new Conversation();
				con.setChatToAccount(c.getString(0));
				con.setChatToUserName(c.getString(1));
				con.setLastMsgText(c.getString(2));
				con.setLastMsgTime(c.getLong(3));
				list.add(con);
			}
		} catch (Exception e) {
			CLog.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// An empty result gives null, and so does a query that fails before any row is read; a
		// failure partway returns the rows read so far.
		return list.isEmpty() ? null : list;
	}

	public boolean deleteChatMsgsOfAccount(String account) {
		try {
			// Removes the threads row for account; true even when no row matched, false only when
			// the delete throws.
			db().delete(ChatDataBaseHelper.TABLE_THREADS, "chat_to_account=?", new String[] { account });
			return true;
		} catch (Exception e) {
			CLog.e(e);
			return false;
		}
	}

	/**
	 * Empties the whole threads table.
	 */
	public void delete() {
		try {
			db().delete(ChatDataBaseHelper.TABLE_THREADS, null, null);
		} catch (Exception e) {
			CLog.e(e);
		}
	}
}
