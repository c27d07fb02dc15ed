/*
 * Keeps a SQLite database with one user table, and every write through insertOrUpdateUser lands on
 * the same row, keyed by name "default_user". getUserCursor reads that row back.
 * Companion.getUserResult turns such a cursor into a LoginResult and closes it. The helper is a
 * process-wide singleton obtained from Companion.getInstance, and the content provider uses it for
 * both reads and writes.
 */
package com.velnelia.opalyer.antiaddictionkit.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;

import kotlin.jvm.internal.Intrinsics;

/**
 * 数据库辅助类
 */
public final class MySQLiteHelper extends SQLiteOpenHelper {

	public static final Companion Companion = new Companion();

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed helper
	 * to other threads.
	 */
	private static volatile MySQLiteHelper instance;

	public static final class Companion {

		private Companion() {
		}

		public final MySQLiteHelper getInstance(Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			if (instance == null) {
				synchronized (MySQLiteHelper.class) {
					if (instance == null) {
						// Only the first caller's context is used to build the helper; contexts
						// passed on later calls are ignored.
						instance = new MySQLiteHelper(context);
					}
				}
			}
			return MySQLiteHelper.instance;
		}


		/**
		 * Cursor获取登录结果
		 */
		public final LoginResult getUserResult(Cursor cursor) {
			// A null cursor yields null, and an empty cursor is closed and yields null. Otherwise
			// only the first row is read and the cursor is closed before returning, so the caller
			// must not use it afterwards.
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					cursor.close();
					return null;
				}
				cursor.moveToFirst();
				// The cursor must contain all of these columns; the null projection in
				// getUserCursor selects every column, which satisfies this.
				String uuid = cursor.getString(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_UUID));
				int age = cursor.getInt(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_AGE));
				// uid is stored as varchar text and is converted to int below.
				String uid = cursor.getString(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_UID));
				long time = cursor.getLong(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_USER_TIME));
				String loginName = cursor.getString(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_USER_NAME));
				String loginPwd = cursor.getString(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_USER_PWD));
				cursor.close();
				LoginResult loginResult = new LoginResult();
				loginResult.setUuid(uuid);
				loginResult.setAge(age);
				try {
					// For example "12345" becomes 12345, while null or "3000000000" (beyond int
					// range) throws and leaves uid at 0.
					loginResult.setUid(Integer.parseInt(uid));
				} catch (Throwable th) {
					// a uid that is not a number leaves uid 0
				}
				loginResult.setTime(time);
				loginResult.setLoginName(loginName);
				loginResult.setLoginPassword(loginPwd);
				return loginResult;
			}
			return null;
		}
	}

	/**
	 * Static shortcut that delegates to the Companion.
	 */
	public static LoginResult getUserResult(Cursor cursor) {
		return Companion.getUserResult(cursor);
	}

	public static final class DBConstant {

		private DBConstant() {
		}

		/**
		 * 数据库名称
		 */
		public static final String DB_NAME = "CgAntiAddictionDB.db";

		/**
		 * 用户表
		 */
		public static final String DB_TABLE_NAME_USER = "user";

		/**
		 * Passed to SQLiteOpenHelper; onCreate runs only when the database file does not yet
		 * exist.
		 */
		public static final int DB_VERSION = 1;


		public final static DBConstant INSTANCE = new DBConstant();

		/**
		 * 默认用户的name值
		 */
		public final static String DEFAULT_DB_TABLE_NAME_USER = "default_user";
		/**
		 * USER表的主键字段
		 */
		public final static String DB_TABLE_USER_COL_NAME = "name";
		/**
		 * uuid
		 */
		public final static String DB_TABLE_USER_COL_UUID = "uuid";
		/**
		 * 年龄
		 */
		public final static String DB_TABLE_USER_COL_AGE = "age";
		/**
		 * 用户登录id
		 */
		public final static String DB_TABLE_USER_COL_UID = "uid";  //用户登录id
		/**
		 * 时间戳
		 */
		public final static String DB_TABLE_USER_COL_USER_TIME = "time";  //用户登录时间戳
		/**
		 * 用户名称
		 */
		public final static String DB_TABLE_USER_COL_USER_NAME = "loginName";  //登录用户名称
		/**
		 * 用户密码
		 */
		public final static String DB_TABLE_USER_COL_USER_PWD = "loginPassword";  //登录用户密码
		/**
		 * 拓展字段
		 */
		public final static String DB_TABLE_USER_COL_EXPAND = "expand";  //拓展字段

		/**
		 * 建表语句
		 */
		public final static String DB_CREATE_USER_TABLE = "\n" +
				"            CREATE TABLE IF NOT EXISTS user (name varchar(15) PRIMARY KEY UNIQUE ON CONFLICT REPLACE, uuid varchar(30),\n" +
				"age integer, uid varchar(30), time long, loginName varchar(30), loginPassword varchar(20), expand text)\n        ";

	}

	/**
	 * 构造函数
	 * name:数据库名
	 * factory:一般是null
	 * version:数据库版本
	 */
	private MySQLiteHelper(Context context) {
		// A null cursor factory means the platform's default cursors are used.
		super(context, DBConstant.DB_NAME, null, DBConstant.DB_VERSION);
	}

	/**
	 * 创建表结构
	 *
	 * @param database
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the database is first created; the IF NOT EXISTS clause keeps a repeated
		// run harmless.
		if (database != null) {
			//创建表USER
			database.execSQL(DBConstant.DB_CREATE_USER_TABLE);
		}
	}

	/**
	 * 升级数据库
	 *
	 * @param database   :要升级的数据库
	 * @param oldVersion :旧版本号
	 * @param newVersion :新版本号
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/**
	 * 获取默认用户的Cursor，没有数据时返回null
	 *
	 * @return Cursor
	 */

	public final Cursor getUserCursor() {
		SQLiteDatabase db = getReadableDatabase();

		// A null projection returns all columns, and the selection matches name = "default_user",
		// so at most that one row comes back.
		Cursor userCursor = db.query(DBConstant.DB_TABLE_NAME_USER, null,
				DBConstant.DB_TABLE_USER_COL_NAME + " = ?",
				new String[]{DBConstant.DEFAULT_DB_TABLE_NAME_USER}, null, null, null);

		if (userCursor != null) {
			// Empty results are closed and turned into null, so callers, including the provider's
			// query, must handle null.
			if (userCursor.getCount() == 0) {
				userCursor.close();
				userCursor = null;
			}
		}
		return userCursor;
	}


	/**
	 * 插入数据至数据库表中
	 * name是唯一主键,如果已有重复，会进行替换操作
	 *
	 * @param cv
	 */

	public final void insertOrUpdateUser(ContentValues cv) {
		if (cv != null) {
			// Overwrites any name the caller supplied, so every call targets the default row; the
			// caller's ContentValues object is modified.
			cv.put(DBConstant.DB_TABLE_USER_COL_NAME,
					DBConstant.DEFAULT_DB_TABLE_NAME_USER);
			SQLiteDatabase mDatabase = getWritableDatabase();
			// REPLACE deletes the existing default row and inserts a new one, so any column
			// missing from cv ends up NULL rather than keeping its old value.
			mDatabase.insertWithOnConflict(DBConstant.DB_TABLE_NAME_USER,
					null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

}
