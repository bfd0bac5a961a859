/*
 * A process-wide holder for the current user's SQLiteOpenHelper, through which all database
 * handles are obtained.
 */
package cn.xiaoneng.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

//当前用户数据库的唯一入口
public class DatabaseManager {

	private static DatabaseManager _instance = null;
	private DatabaseOpenHelper _helper;

	/**
	 * A later call keeps the same instance but swaps in the new helper, so it switches the
	 * database for every caller.
	 */
	public static synchronized void initializeInstance(DatabaseOpenHelper helper) {
		if (_instance == null)
			_instance = new DatabaseManager();
		_instance._helper = helper;
	}

	/**
	 * Returns null until initializeInstance has run, and the handle methods below then cannot be
	 * reached.
	 */
	public static synchronized DatabaseManager getInstance() {
		return _instance;
	}

	public SQLiteDatabase writableDatabase() {
		return _helper.getWritableDatabase();
	}

	public SQLiteDatabase readableDatabase() {
		return _helper.getReadableDatabase();
	}

	public void closeDatabase() {
		_helper.close();
	}

	/**
	 * Checks only whether the file exists; it does not open the database.
	 */
	public static boolean isDatabaseExisted(Context context, String name) {
		return context.getDatabasePath(name).exists();
	}
}
