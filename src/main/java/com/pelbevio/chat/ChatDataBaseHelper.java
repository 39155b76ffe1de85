/*
 * Lazily created SQLiteOpenHelper for chat.db, built from GlobalData.sContext, so that context has
 * to be set before the first getInstance call. onCreate creates the message, attachment and
 * threads tables plus one index, all with IF NOT EXISTS.
 */
package com.pelbevio.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelbevio.db.DBHelper;

/**
 * 聊天数据库：消息、附件、会话三张表
 */
public class ChatDataBaseHelper extends SQLiteOpenHelper {
	/** 与 DBHelper 共用一把锁 */
	public static final Object sDbLock = DBHelper.sDbLock;

	private static final String DATABASE_NAME = "chat.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_MESSAGE = "chat_message";
	public static final String TABLE_ATTACHMENT = "attachment";
	public static final String TABLE_THREADS = "threads";

	private static ChatDataBaseHelper sInstance;

	public static synchronized ChatDataBaseHelper getInstance() {
		if (sInstance == null) {
			sInstance = new ChatDataBaseHelper(GlobalData.sContext);
		}
		return sInstance;
	}

	private ChatDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE (msg_id, from_uid) is what lets insertChatMessage replace an existing message
		// instead of adding a duplicate row.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, msg_id TEXT NOT NULL, "
				+ "from_account TEXT, to_account TEXT, chat_to_account TEXT, from_uid TEXT NOT NULL, "
				+ "from_user_name TEXT, to_user_name TEXT, body TEXT, time INTEGER, message_type TEXT, "
				+ "duration REAL, width INTEGER, height INTEGER, draw INTEGER, extension TEXT, resource TEXT, "
				+ "is_in_bound INTEGER, msg_status INTEGER, need_send_read INTEGER, "
				+ "UNIQUE (msg_id, from_uid))");
		// Serves the per-account queries, which filter on chat_to_account and sort by time.
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_msg_account ON " + TABLE_MESSAGE + " (chat_to_account, time)");
		// Attachments are keyed by msg_id alone, and messages are joined to them on that column.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ATTACHMENT + " ("
				+ "msg_id TEXT PRIMARY KEY, att_key TEXT, att_type TEXT, local_file_path TEXT DEFAULT '', "
				+ "width INTEGER, height INTEGER, draw INTEGER, duration REAL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_THREADS + " ("
				+ "chat_to_account TEXT PRIMARY KEY, chat_to_user_name TEXT, last_msg_text TEXT, last_msg_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Re-running onCreate adds only the tables and indexes that are missing; existing tables
		// keep their columns.
		onCreate(db);
	}
}
