/*
 * A SQLiteOpenHelper built from caller-supplied schema statements and table names.
 */
package cn.xiaoneng.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//创建时执行建表语句，升级时删表重建
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private String[] _sql;
	private String[] _tableName;

	public DatabaseOpenHelper(Context context, String name, int version, String[] sql, String[] tableName) {
		super(context, name, null, version);
		_sql = sql;
		_tableName = tableName;
	}

	/**
	 * Runs the statements in array order, so any statement that depends on another must come after
	 * it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : _sql)
			db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every listed table is dropped whatever the two versions are, so an upgrade loses all
		// stored rows; _tableName must cover every table that _sql creates.
		for (String table : _tableName)
			db.execSQL("drop table if exists " + table);
		onCreate(db);
	}
}
