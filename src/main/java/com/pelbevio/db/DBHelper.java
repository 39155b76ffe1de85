/*
 * Keeps the signed-in user, one image setting, other users with a role, read announcement ids,
 * call history and per-user VIP flags in a local SQLite database, reached through a lazily created
 * singleton helper. Each data method holds a lock while openDb puts a writable database into the
 * shared mSqlDb field, runs its statements, then calls closeDb, so mSqlDb is usable only between
 * those two calls. The schema is built in onCreate, and onUpgrade adds the tables and column that
 * later versions need before calling onCreate to create any table still missing. Rows are mapped
 * to model objects column by column through getColumnIndex.
 */
package com.pelbevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelbevio.chat.CLog;
import com.pelbevio.chat.ChatDataBaseHelper;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.model.OtherUsersModel;
import com.pelbevio.model.OtherUsersModel.UserRole;
import com.pelbevio.model.SelectModel;
import com.pelbevio.model.User;
import com.pelbevio.model.UserVip;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and upgrades pelbevio.db and offers one method per read or write. Each method opens
 * the database, does its work and closes it again. SQLException is logged and turned into a
 * default return value instead of being thrown.
 */
public class DBHelper extends SQLiteOpenHelper 
{
	/**
	 * Held by the data methods that synchronize on it, so that two of them do not open, use and
	 * close mSqlDb at the same time. It is public, so other code can hold it too.
	 */
	public static final Object sDbLock = new Object();
	/**
	 * Set by getInstance. openDb and closeDb go through this instance rather than through this, so
	 * getInstance must have run before any data method is called.
	 */
	private static DBHelper dbHelper = null;
	/**
	 * Handle from the latest openDb. closeDb closes it, so it must not be kept or used after the
	 * method that opened it returns.
	 */
	private SQLiteDatabase mSqlDb;
    private static final String DATABASE_NAME = "pelbevio.db";
    /**
     * When this is raised, SQLiteOpenHelper calls onUpgrade with the stored and new numbers on the
     * next getWritableDatabase.
     */
    private static final int DATABASE_VERSION = 4;
    public static final String TABLE_USER = "User";
    public static final String COL_ID = "userID";
    public static final String COL_PROFILEURL = "profileUrl";
    public static final String COL_USERNAME = "userName";
    public static final String COL_LASTONLINE = "lastOnline";
    public static final String COL_USERTALK = "userTalk";
    public static final String COL_AVATARPATH = "avatarPath";
    public static final String COL_SIGNATURE = "mSignature";
    /**
     * Column of TableUserVipStatus. The User table keeps its own VIP flag in u_is_vip.
     */
    public static final String COL_ISVIP = "isVip";
    public static final String COL_MPWD = "mPwd";
    public static final String COL_U_IS_VIP = "u_is_vip";
    public static final String COL_U_MOBILE = "u_mobile";
    
    public static final String TABLE_SETTINGIMAGE = "SettingImg";
    public static final String COL_VAL = "sel_Val";
    public static final String COL_TEXT = "sel_Text";
    
    /**
     * Holds other users with any role, not only blacklisted ones; getBlackModelList filters by
     * role.
     */
    public static final String TABLE_OTHERUSERS = "BlackList";
    public static final String COL_UID = "uId";
    public static final String COL_UNAME = "uName";
    public static final String COL_UROLE = "uRole";
    
    public static final String COL_RID = "readID";
    public static final String TABLE_ANNOUNCE_READED = "Announce";
    
    public static final String TABLE_CALL = "PhoneCall";
    public static final String COL_CALLID = "callId";
    public static final String COL_CALLTITLE = "callTitle";
    public static final String COL_CALLICON = "icon";
    public static final String COL_CALLTYPE = "callType";
    public static final String COL_CALLDATETIME = "callDt";
    
    public static final String TABLEUSERVIPSTATUS = "TableUserVipStatus";
    /**
     * Same column name as COL_UID, used by TableUserVipStatus.
     */
    public static final String COL_USERID = "uId";
    
    /**
     * The first call creates the shared helper from the given context. Later calls return that
     * same helper and ignore their argument.
     */
    public static DBHelper getInstance(Context context) 
    {
        if (dbHelper == null) {
        	dbHelper = new DBHelper(context);
        }
		return dbHelper;
    }
    
	public DBHelper(Context context) 
	{
		// No file is opened here. Opening waits for getWritableDatabase in openDb, which is also
		// where onCreate or onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		//表User
		StringBuffer createTableSql = new StringBuffer();	
		// Every table is created with IF NOT EXISTS, so onUpgrade can call onCreate again on a
		// database that already has some of them. userID is the key, but SaveUser clears the table
		// before each insert, so it holds at most one row.
		createTableSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_USER).append(" (")
			.append(COL_ID).append(" VARCHAR PRIMARY KEY  NOT NULL , ")
			.append(COL_PROFILEURL).append(" VARCHAR , ")
			.append(COL_USERNAME).append(" VARCHAR , ")
			.append(COL_LASTONLINE).append(" VARCHAR , ")
			.append(COL_USERTALK).append(" VARCHAR , ")
			.append(COL_AVATARPATH).append(" VARCHAR, ")
			.append(COL_SIGNATURE).append(" VARCHAR, ")
			.append(COL_U_IS_VIP).append(" VARCHAR, ")
			.append(COL_U_MOBILE).append(" VARCHAR, ")
			.append(COL_MPWD).append(" VARCHAR);");
		db.execSQL(createTableSql.toString());
		
		//表settingImg
		createTableSql = new StringBuffer();
		// sel_Val is the key. A second SaveSettingImgQ with the same value makes insert fail, and
		// insert then returns -1.
		createTableSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SETTINGIMAGE).append(" (")
			.append(COL_VAL).append(" VARCHAR PRIMARY KEY NOT NULL ,")
			.append(COL_TEXT).append(" VARCHAR);");
		db.execSQL(createTableSql.toString());
		
		//表黑名单
		createTableSql = new StringBuffer();	
		createTableSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_OTHERUSERS).append(" (")
			.append(COL_UID).append(" VARCHAR PRIMARY KEY NOT NULL ,")
			.append(COL_UNAME).append(" VARCHAR , ")
			.append(COL_UROLE).append(" VARCHAR);");
		db.execSQL(createTableSql.toString());
		
		//表Announce
		createTableSql = new StringBuffer();
		createTableSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_ANNOUNCE_READED).append(" (")
			.append(COL_RID).append(" VARCHAR PRIMARY KEY NOT NULL);");
		db.execSQL(createTableSql.toString());
		
		//表PhoneCall
		createTableSql = new StringBuffer();
		// This table has no key, so the same callId can be stored more than once, and DeleteCall
		// removes every such row.
		createTableSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CALL).append(" (")
			.append(COL_CALLID).append(" VARCHAR ,")
			.append(COL_CALLTITLE).append(" VARCHAR , ")
			.append(COL_CALLICON).append(" VARCHAR , ")
			.append(COL_CALLTYPE).append(" VARCHAR , ")
			.append(COL_CALLDATETIME).append(" VARCHAR);");
		db.execSQL(createTableSql.toString());
		
		//表TableUserVipStatus
		createTableSql = new StringBuffer();
		createTableSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLEUSERVIPSTATUS).append(" (")
			.append(COL_USERID).append(" VARCHAR ,")
			.append(COL_ISVIP).append(" VARCHAR);");
		db.execSQL(createTableSql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		StringBuffer buffer = null;
		// Each branch matches an exact version pair: 1 to 2 adds PhoneCall, 2 to 3 adds
		// TableUserVipStatus, and 1 to 3 adds both. For example, a move from 1 to 4 skips these
		// three branches and is handled only by the newVersion 4 branch below.
		if(oldVersion==1&&newVersion==2)
		{
			buffer = new StringBuffer();
			buffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CALL).append(" (")
				.append(COL_CALLID).append(" VARCHAR ,")
				.append(COL_CALLTITLE).append(" VARCHAR , ")
				.append(COL_CALLICON).append(" VARCHAR , ")
				.append(COL_CALLTYPE).append(" VARCHAR , ")
				.append(COL_CALLDATETIME).append(" VARCHAR);");
			db.execSQL(buffer.toString());
		}
		if(oldVersion==2&&newVersion==3)
		{
			buffer = new StringBuffer();
			buffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLEUSERVIPSTATUS).append(" (")
				.append(COL_USERID).append(" VARCHAR ,")
				.append(COL_ISVIP).append(" VARCHAR);");
			db.execSQL(buffer.toString());
		}
		if(oldVersion==1&&newVersion==3)
		{
			buffer = new StringBuffer();
			buffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CALL).append(" (")
				.append(COL_CALLID).append(" VARCHAR ,")
				.append(COL_CALLTITLE).append(" VARCHAR , ")
				.append(COL_CALLICON).append(" VARCHAR , ")
				.append(COL_CALLTYPE).append(" VARCHAR , ")
				.append(COL_CALLDATETIME).append(" VARCHAR);");
			db.execSQL(buffer.toString());
			
			buffer = new StringBuffer();
			buffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLEUSERVIPSTATUS).append(" (")
				.append(COL_USERID).append(" VARCHAR ,")
				.append(COL_ISVIP).append(" VARCHAR);");
			db.execSQL(buffer.toString());
		}
		// Any move to 4, from 1, 2 or 3, runs this branch. It creates both later tables if they
		// are missing and adds u_mobile to User.
		if(4==newVersion)
		{
			buffer = new StringBuffer();
			buffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CALL).append(" (")
				.append(COL_CALLID).append(" VARCHAR ,")
				.append(COL_CALLTITLE).append(" VARCHAR , ")
				.append(COL_CALLICON).append(" VARCHAR , ")
				.append(COL_CALLTYPE).append(" VARCHAR , ")
				.append(COL_CALLDATETIME).append(" VARCHAR);");
			db.execSQL(buffer.toString());
			
			buffer = new StringBuffer();
			buffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLEUSERVIPSTATUS).append(" (")
				.append(COL_USERID).append(" VARCHAR ,")
				.append(COL_ISVIP).append(" VARCHAR);");
			db.execSQL(buffer.toString());
			
			buffer = new StringBuffer();
			// Databases created fresh at version 4 get u_mobile from onCreate. A User table
			// created by an older onCreate lacks it, and this adds it.
			buffer.append("ALTER TABLE User").append(" ADD COLUMN ").append(COL_U_MOBILE).append(" VARCHAR;");
			db.execSQL(buffer.toString());
		}
		// Runs each CREATE TABLE IF NOT EXISTS again, so any table the branches above did not make
		// is created, and tables that already exist are left as they are.
		onCreate(db);
	}
	
	/*********************************************************************************
	 * 
	 *                      表的SaveXX, UpdateXX, GetXX
	 * 
	 *********************************************************************************/

	public long SaveUserVip(UserVip userVip)
	{
		// Stays 0 when userVip is null or the database cannot be opened; insert itself returns -1
		// on failure.
		long rowid = 0;
		synchronized (sDbLock) 
		{
			if(userVip != null)
			{
				try
				{
					if(openDb())
					{
						ContentValues values = new ContentValues();
						values.put(COL_USERID, userVip.getuId());
						values.put(COL_ISVIP, userVip.getisVip());
						// This table has no key, so saving the same uId twice leaves two rows, and
						// getUserVip returns both of them.
						rowid = mSqlDb.insert(TABLEUSERVIPSTATUS, null, values);
					}
				}
				catch(SQLException e)
				{
					CLog.e(e);
				}
				// Runs only when userVip is non-null, after the catch, so the database is closed
				// whether the insert worked or threw.
				closeDb();
			}
			return rowid;
		}
	}
	
	
	/**
	 * Returns null when openDb returns false or rawQuery throws, and an empty list when the table
	 * has no rows.
	 */
	public List<UserVip> getUserVip()
	{
		synchronized (ChatDataBaseHelper.sDbLock) 
		{
			Cursor c = null;
			List<UserVip> retList = null;
			try
			{
				if(openDb())
				{
					c = mSqlDb.rawQuery("select * from "+ TABLEUSERVIPSTATUS, null);
					retList = new ArrayList<UserVip>();
					while(c.moveToNext())
					{
						UserVip model = new UserVip();
						model.setuId(c.getString(c.getColumnIndex(COL_USERID)));
						model.setisVip(c.getString(c.getColumnIndex(COL_ISVIP)));
						retList.add(model);
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			finally
			{
				// The cursor is closed before closeDb, so the database is never closed while its
				// cursor is still open.
				if (c != null)
					c.close();
			}
			closeDb();
			return retList;
		}
	}
	
	/*********************************************************************************
	 * 
	 *                      通话记录
	 * 
	 *********************************************************************************/

	public long SaveCall(CallsHistory calls)
	{
		// 0 means calls was null or openDb returned false. -1 comes from insert when the row is
		// rejected.
		long rowid = 0;
		synchronized (sDbLock) 
		{
			if(calls != null)
			{
				try
				{
					if(openDb())
					{
						ContentValues values = new ContentValues();
						values.put(COL_CALLID, calls.getCallId());
						values.put(COL_CALLTITLE, calls.getCallTitle());
						values.put(COL_CALLICON, calls.getCallIcon());
						values.put(COL_CALLTYPE, calls.getCallType());
						values.put(COL_CALLDATETIME, calls.getCallDt());
						rowid = mSqlDb.insert(TABLE_CALL, null, values);
					}
				}
				catch(SQLException e)
				{
					CLog.e(e);
				}
				closeDb();
			}
			return rowid;
		}
	}
	
	/**
	 * True only when at least one row with this callId was removed. False when none matched, the
	 * open failed or the delete threw.
	 */
	public Boolean DeleteCall(CallsHistory calls)
	{
		synchronized (sDbLock) 
		{
			Boolean bret = false;
			try
			{
				if(openDb())
				{
					String whereClause  = COL_CALLID + "=? ";
					String[] args = {calls.getCallId()};
					if(mSqlDb.delete(TABLE_CALL, whereClause , args) > 0)
					{
						bret = true;
					}
					else
					{
						bret = false;
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			closeDb();
			return bret;
		}
	}
	
	public List<CallsHistory> getCallsList()
	{
		synchronized (ChatDataBaseHelper.sDbLock) 
		{
			List<CallsHistory> retList = null;
			Cursor c = null;
			try
			{
				if(openDb())
				{
					// callDt is a VARCHAR column, so rows come back in ascending text order; for
					// example "10" sorts before "9".
					c = mSqlDb.rawQuery("select * from "+ TABLE_CALL+" order by callDt", null);
					retList = new ArrayList<CallsHistory>();
					while(c.moveToNext())
					{
						CallsHistory model = new CallsHistory();
						model.setCallId(c.getString(c.getColumnIndex(COL_CALLID)));
						model.setCallTitle(c.getString(c.getColumnIndex(COL_CALLTITLE)));
						model.setCallIcon(c.getString(c.getColumnIndex(COL_CALLICON)));
						model.setCallType(c.getString(c.getColumnIndex(COL_CALLTYPE)));
						model.setCallDt(c.getString(c.getColumnIndex(COL_CALLDATETIME)));
						
						retList.add(model);
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return retList;
		}
	}

	/*********************************************************************************
	 * 
	 *                      保存、修改、查询请求User
	 * 
	 *********************************************************************************/
	
	public long SaveUser(User user)
	{
		synchronized (sDbLock) 
		{
			long rowid = 0;
			if(user != null)
			{
				try
				{
					if(openDb())
					{
						// Clearing the table first leaves one row, the latest saved user, which
						// UpdateUser and GetUserInfo treat as the current user.
						mSqlDb.delete(TABLE_USER, null, null);
						ContentValues values = new ContentValues();
						values.put(COL_ID, user.getUserID());
						values.put(COL_PROFILEURL, user.getProfileUrl());
						values.put(COL_USERNAME, user.getUserName());
						values.put(COL_LASTONLINE, user.getLastOnline());
						values.put(COL_USERTALK, user.getUserTalk());
						values.put(COL_AVATARPATH, user.getAvatarPath());
						values.put(COL_MPWD, user.getMPwd());
						values.put(COL_SIGNATURE, user.getSignature());
						values.put(COL_U_IS_VIP, user.getIsVip());
						values.put(COL_U_MOBILE, user.getu_mobile());
						rowid = mSqlDb.insert(TABLE_USER, null, values);
					}
				}
				catch(SQLException e)
				{
					CLog.e(e);
				}
				
				closeDb();
			}
			return rowid;
		}
	}
	
	/**
	 * Returns false when the table was already empty as well as on failure, because delete then
	 * reports 0 rows.
	 */
	public Boolean DeleteUser()
	{
		synchronized (sDbLock) 
		{
			Boolean bret = false;
			try
			{
				if(openDb())
				{
					if(mSqlDb.delete(TABLE_USER, null, null) > 0)
					{
						bret = true;
					}
					else
					{
						bret = false;
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			closeDb();
			return bret;
		}
	}
	
	/**
	 * Column is used as the column name exactly as given. With no WHERE clause, Value is written
	 * to every row, which is the single saved user. An empty Column or Value returns false without
	 * opening the database.
	 */
	public Boolean UpdateUser(String Column, String Value)
	{
		synchronized (sDbLock) 
		{
			boolean ret = false;
			if (!TextUtils.isEmpty(Column) && !TextUtils.isEmpty(Value)) 
			{
				if(openDb())
				{
					ContentValues cv = new ContentValues();
					cv.put(Column, Value);
					if (mSqlDb.update(TABLE_USER, cv, null, null) > 0) 
					{
						ret = true;
					} 
					else 
					{
						ret = false;
					}
				}
				closeDb();
			}
			return ret;
		}
	}
	
	/**
	 * Reads the first row only, and returns null when no user is saved or the query threw.
	 */
	public User GetUserInfo() 
	{
		synchronized (sDbLock) 
		{
			Cursor c = null;
			User user = null;
			try
			{
				if(openDb())
				{
					String sql ="select * from "+ TABLE_USER + " LIMIT 1";
					c = mSqlDb.rawQuery(sql, null);
					if (c.moveToFirst()) 
					{
						user = new User();
						// userID is read with getInt from a VARCHAR column, and SQLite converts
						// the text, so a stored "42" becomes 42.
						user.setUserID(c.getInt(c.getColumnIndex(COL_ID)));
						user.setUserName(c.getString(c.getColumnIndex(COL_USERNAME)));
						user.setMPwd(c.getString(c.getColumnIndex(COL_MPWD)));
						user.setAvatarPath(c.getString(c.getColumnIndex(COL_AVATARPATH)));
						user.setSignature(c.getString(c.getColumnIndex(COL_SIGNATURE)));
						// Only the exact text "1" counts as VIP. "0", any other text or a null
						// value gives false.
						user.setIsVipUser("1".equals(c.getString(c.getColumnIndex(COL_U_IS_VIP))));
						user.setu_mobile(c.getString(c.getColumnIndex(COL_U_MOBILE)));
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return user;
		}
	}

	/**
	 * Runs the same query as GetUserInfo but only reports whether a row exists. ret is assigned on
	 * every path, including a failed open and an SQLException.
	 */
	public Boolean UserExists() 
	{
		synchronized (sDbLock) 
		{
			Boolean ret;
			Cursor c = null;
			try
			{
				if(openDb())
				{
					String sql ="select * from "+ TABLE_USER + " LIMIT 1";
					c = mSqlDb.rawQuery(sql, null);
					if (c.moveToFirst()) 
					{
						ret = true;
					}
					else
					{
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
				ret = false;
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return ret;
		}
	}
	
	/*********************************************************************************
	 * 
	 *                      新增、更新、查询表SettingImg
	 * 
	 *********************************************************************************/
	
	public Boolean SettingImgQExists()
	{
		synchronized (sDbLock) 
		{
			Boolean ret;
			Cursor c = null;
			try
			{
				if(openDb())
				{
					String sql ="select * from "+ TABLE_SETTINGIMAGE+ " LIMIT 1";
					c = mSqlDb.rawQuery(sql, null);
					if (c.moveToFirst()) 
					{
						ret = true;
					}
					else
					{
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
				ret = false;
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return ret;
		}
	}
	
	public long SaveSettingImgQ(SelectModel selectModel)
	{
		synchronized (sDbLock) 
		{
			long rowid = 0;
			if(selectModel != null)
			{
				try
				{
					if(openDb())
					{
						ContentValues values = new ContentValues();
						values.put(COL_VAL, selectModel.getSelVal());
						values.put(COL_TEXT, selectModel.getSelText());
						// Returns the new row id, or -1 when a row with the same sel_Val already
						// exists.
						rowid = mSqlDb.insert(TABLE_SETTINGIMAGE, null, values);
					}
				}
				catch(SQLException e)
				{
					CLog.e(e);
				}
				closeDb();
			}
			return rowid;
		}
	}
	
	/**
	 * Either argument empty returns false before the database is opened. With no WHERE clause,
	 * both columns of every row are overwritten. An empty table also gives false, because update
	 * then changes no rows.
	 */
	public Boolean UpdateSettingImg(String val, String text)
	{
		synchronized (sDbLock) 
		{
			boolean bret = false;
			if (TextUtils.isEmpty(val) || TextUtils.isEmpty(text)) 
			{
				return bret;
			}
			
			try
			{
				if(openDb())
				{
					ContentValues cv = new ContentValues();
					cv.put(COL_VAL, val);
					cv.put(COL_TEXT, text);
					if (mSqlDb.update(TABLE_SETTINGIMAGE, cv, null, null) > 0) 
					{
						bret = true;
					} 
					else 
					{
						bret = false;
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			closeDb();
			return bret;
		}
	}
	
	public SelectModel GetSelectionInfo() 
	{
		synchronized (sDbLock) 
		{
			Cursor c = null;
			SelectModel selModel = null;
			try
			{
				if(openDb())
				{
					String sql ="select * from "+ TABLE_SETTINGIMAGE+ " LIMIT 1";
					c = mSqlDb.rawQuery(sql, null);
					if (c.moveToFirst()) 
					{
						selModel = new SelectModel();
						// sel_Val is read with getInt, so stored text such as "3" comes back as 3.
						// The method returns null when the table is empty.
						selModel.setSelVal(c.getInt(c.getColumnIndex(COL_VAL)));
						selModel.setSelText(c.getString(c.getColumnIndex(COL_TEXT)));
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return selModel;
		}
	}
	
	/*********************************************************************************
	 * 
	 *                      新增、更新、查询表OtherUsers BlackUsers
	 * 
	 *********************************************************************************/

	public long InsertOtherUsers(OtherUsersModel otherUsersModel)
	{
		// Works as an upsert keyed on uId. If the uId exists, the row is updated and 0 is returned
		// whatever the update gives. Otherwise the row is inserted and insert's row id, or -1, is
		// returned. The lookup and the insert each take sDbLock separately.
		long rowid = 0;
	
		if(IsOtherUserExsits(otherUsersModel.getuId())){
			UpdateOtherUsers(otherUsersModel);
		}else{
			synchronized (sDbLock) 
			{
				if(otherUsersModel != null)
				{
					try
					{
						if(openDb())
						{
							ContentValues values = new ContentValues();
							values.put(COL_UID, otherUsersModel.getuId());
							values.put(COL_UNAME, otherUsersModel.getuName());
							// The role is stored as the text of its int value. GetUserRole and
							// getBlackModelList compare against this same text.
							values.put(COL_UROLE, String.valueOf(otherUsersModel.getUserRole().getValue()));
							rowid = mSqlDb.insert(TABLE_OTHERUSERS, null, values);
						}
					}
					catch(SQLException e)
					{
						CLog.e(e);
					}
					closeDb();
				}
			}
		}		
		return rowid;
	}

	/**
	 * Finds the row by uId and rewrites its uId, name and role. Returns false when no row has that
	 * uId or when otherUsersModel is null.
	 */
	public Boolean UpdateOtherUsers(OtherUsersModel otherUsersModel)
	{
		synchronized (sDbLock) 
		{
			boolean bret = false;
			if(otherUsersModel == null)
			{
				return bret;
			}
			
			try
			{
				if(openDb())
				{
					ContentValues cv = new ContentValues();
					cv.put(COL_UID, otherUsersModel.getuId());
					cv.put(COL_UNAME, otherUsersModel.getuName());
					cv.put(COL_UROLE, String.valueOf(otherUsersModel.getUserRole().getValue()));
					String whereClause  = COL_UID + "=?";
					String[] whereArgs = {otherUsersModel.getuId()};
					if (mSqlDb.update(TABLE_OTHERUSERS, cv, whereClause, whereArgs) > 0) 
					{
						bret = true;
					} 
					else 
					{
						bret = false;
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			closeDb();
			return bret;
		}
	}

	/**
	 * Tells whether id is stored with exactly this role. A matching row gives its stored role
	 * value mapped back through UserRole.valueOf. No match, including the id being stored under a
	 * different role, leaves Stranger.
	 */
	public UserRole GetUserRole(String id, UserRole role)
	{
		synchronized (sDbLock) 
		{
			Cursor c = null;
			UserRole userRole = UserRole.Stranger;
			try
			{
				if(openDb())
				{
					String sql ="select * from "+ TABLE_OTHERUSERS+ " where "+COL_UID+"=? and "+COL_UROLE+" = ? LIMIT 1";
					// String.valueOf turns a null id into the text "null", and that text is what
					// gets compared against uId.
					String[] args = {String.valueOf(id), String.valueOf(role.getValue())};
					c = mSqlDb.rawQuery(sql, args);
					if (c.moveToFirst()) 
					{
						userRole = UserRole.valueOf(c.getInt(c.getColumnIndex(COL_UROLE)));
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return userRole;
		}
	}

	/**
	 * True when any row has this uId, whatever its role.
	 */
	public Boolean IsOtherUserExsits(String id)
	{
		synchronized (sDbLock) 
		{
			Boolean ret;
			Cursor c = null;
			try
			{
				if(openDb())
				{
					String sql ="select * from "+ TABLE_OTHERUSERS+ " where "+COL_UID+"=?  LIMIT 1";
					String[] args = {String.valueOf(id)};
					c = mSqlDb.rawQuery(sql, args);
					if (c.moveToFirst()) 
					{
						ret = true;
					}
					else
					{
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
				ret = false;
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return ret;
		}
	}

	public void insertAnnounceReadID(String id)
	{
		// The check runs before the lock is taken and before the empty test. An id already stored
		// is skipped, so the readID key never sees a duplicate, and an empty id is looked up but
		// never inserted.
		if(!isReadIDExsits(id))
		{
			synchronized (sDbLock) 
			{
				if(!TextUtils.isEmpty(id))
				{
					try
					{
						if(openDb())
						{
							ContentValues values = new ContentValues();
							values.put(COL_RID, id);
							mSqlDb.insert(TABLE_ANNOUNCE_READED, null, values);
						}
					}
					catch(SQLException e)
					{
						CLog.e(e);
					}
					closeDb();
				}
			}
		}

	}

	public Boolean isReadIDExsits(String id)
	{
		synchronized (sDbLock) 
		{
			Boolean ret;
			Cursor c = null;
			try
			{
				if(openDb())
				{
					String connec ="select * from "+ TABLE_ANNOUNCE_READED+ " where "+COL_RID+"=?  LIMIT 1";
					// A null id becomes the text "null" here, so the lookup still runs and returns
					// a normal true or false.
					String[] args = {String.valueOf(id)};
					c = mSqlDb.rawQuery(connec, args);
					if (c.moveToFirst()) 
					{
						ret = true;
					}
					else
					{
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
				ret = false;
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return ret;
		}
	}
	
	/**
	 * The ids come back without any sort. The method returns null when openDb returns false or the
	 * query throws.
	 */
	public List<String> getReadedIdList()
	{
		synchronized (ChatDataBaseHelper.sDbLock) 
		{
			Cursor c = null;
			List<String> retList = null;
			try
			{
				if(openDb())
				{
					c = mSqlDb.rawQuery("select * from "+ TABLE_ANNOUNCE_READED, null);
					retList = new ArrayList<String>();
					while(c.moveToNext())
					{
						retList.add(c.getString(c.getColumnIndex(COL_RID)));
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return retList;
		}
	}
	
	/**
	 * True when the table has any row at all, of any role, for example a friend entry with no
	 * blacklist role.
	 */
	public Boolean IsOtherUserExsits()
	{
		synchronized (sDbLock) 
		{
			Boolean ret;
			Cursor c = null;
			try
			{
				if(openDb())
				{
					String sql ="select * from "+ TABLE_OTHERUSERS;
					c = mSqlDb.rawQuery(sql, null);
					if (c.moveToFirst()) 
					{
						ret = true;
					}
					else
					{
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
				ret = false;
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return ret;
		}
	}

	public List<OtherUsersModel> getBlackModelList()
	{
		synchronized (ChatDataBaseHelper.sDbLock) 
		{
			Cursor c = null;
			List<OtherUsersModel> retList = null;
			try
			{
				if(openDb())
				{
					// Keeps rows whose role text equals the value of BlackList or of
					// Friend_BlackList. The quoted numbers match because roles are stored as
					// String.valueOf of the int.
					c = mSqlDb.rawQuery("select * from "+ TABLE_OTHERUSERS +" where "+ COL_UROLE+"='"+UserRole.BlackList.getValue()+"' or "+COL_UROLE+"='"+UserRole.Friend_BlackList.getValue()+"'", null);
					retList = new ArrayList<OtherUsersModel>();
					while(c.moveToNext())
					{
						OtherUsersModel otherUsersModel = new OtherUsersModel();
						otherUsersModel.setuId(c.getString(c.getColumnIndex(COL_UID)));
						otherUsersModel.setuName(c.getString(c.getColumnIndex(COL_UNAME)));
						otherUsersModel.setUserRole(UserRole.valueOf(c.getInt(c.getColumnIndex(COL_UROLE))));
						
						retList.add(otherUsersModel);
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			finally
			{
				if (c != null)
					c.close();
			}
			closeDb();
			return retList;
		}
	}
	
	/**
	 * Deletes every row of the table, friends and other roles included. Returns false when the
	 * table was already empty.
	 */
	public Boolean DeleteBlackList()
	{
		synchronized (sDbLock) 
		{
			Boolean bret = false;
			try
			{
				if(openDb())
				{
					if(mSqlDb.delete(TABLE_OTHERUSERS, null, null) > 0)
					{
						bret = true;
					}
					else
					{
						bret = false;
					}
				}
			}
			catch(SQLException e)
			{
				CLog.e(e);
			}
			closeDb();
			return bret;
		}
	}
	
	private boolean openDb()
	{
		// On first use, getWritableDatabase creates or upgrades the file, running onCreate or
		// onUpgrade before the caller's own statements.
		mSqlDb = dbHelper.getWritableDatabase();
		return mSqlDb!=null;
	}

	private void closeDb()
	{
		// Closing the helper closes the database that openDb returned, so the next data method
		// opens it again from the start.
		dbHelper.close();
	}
}
