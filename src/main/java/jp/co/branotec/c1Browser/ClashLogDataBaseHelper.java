/*
 * Opens the version-1 SQLite file clash_log_database.sql, creating it on first use. The file holds
 * the single tbl_clash_report table that ClashLog reads.
 */
package jp.co.branotec.c1Browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ClashLogDataBaseHelper extends SQLiteOpenHelper {

	public ClashLogDataBaseHelper(Context context) {
		super(context, "clash_log_database.sql", null, 1);
		Log.d(getClass().getName(), context.getDatabasePath("clash_log_database.sql").toString());
		
	}
	public void onCreate(SQLiteDatabase db) {
		Log.d(getClass().getName(), "onCreate(S)");
		db.execSQL("CREATE TABLE tbl_clash_report(id integer PRIMARY KEY,username text,password text,datetime text,sendtime text,log text,send integer)");
		Log.d(getClass().getName(), "onCreate(E)");
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and all its reports, then recreates it empty.
		db.execSQL("drop table if exists tbl_clash_report");
		onCreate(db);
	}
}
