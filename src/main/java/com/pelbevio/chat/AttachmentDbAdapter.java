/*
 * Writes Attachments into the attachment table of the chat database, through one lazily created
 * shared instance. Each field goes to a column of the same meaning. The insert uses
 * CONFLICT_REPLACE, so a row that clashes with an existing one replaces it.
 */
package com.pelbevio.chat;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 附件表：按 msg_id 插入或替换
 */
public class AttachmentDbAdapter {
	private static AttachmentDbAdapter sInstance;

	public static synchronized AttachmentDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new AttachmentDbAdapter();
		}
		return sInstance;
	}

	public void insertAttachment(Attachment att) {
		if (att == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("msg_id", att.getMsgId());
		values.put("att_key", att.getAttKey());
		values.put("att_type", att.getAttType().toString());
		values.put("local_file_path", att.getLocalFilePath());
		values.put("width", att.getWidth());
		values.put("height", att.getHeight());
		values.put("draw", att.getDraw());
		values.put("duration", att.getDuration());
		try {
			ChatDataBaseHelper.getInstance().getWritableDatabase().insertWithOnConflict(
					ChatDataBaseHelper.TABLE_ATTACHMENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			// Database errors are logged and swallowed, so the caller gets no signal that the row
			// was not written.
			CLog.e(e);
		}
	}
}
