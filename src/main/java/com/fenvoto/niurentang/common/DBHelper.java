/*
 * Creates the SQLite file nrt.db through a single lazily built helper, with the msg_info and
 * draft_info tables made on first creation. Both static accessors build the helper from whichever
 * Context arrives first and ignore later ones. Every column is text.
 */
package com.fenvoto.niurentang.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION=1;
	private static DBHelper dbHelper;
	public static DBHelper getInstance(Context context){
		if(dbHelper==null){
			dbHelper=new DBHelper(context);
		}
		return dbHelper;
	}
	public static SQLiteDatabase getDb(Context context){
		if(dbHelper==null){
			dbHelper=new DBHelper(context);
		}
		// DraftDao also writes through this handle; SQLiteOpenHelper's readable database is the
		// writable one unless it can open only read-only.
		return  dbHelper.getReadableDatabase();
	}
	private DBHelper(Context context) {
		super(context, "nrt.db",null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql_msg="create table msg_info(user_id text,msg_id text ,content text,title text,creat_time text)";
		db.execSQL(sql_msg);
		String DRAFT_INFO="create table draft_info(user_id text,title text ,video_path text,pic_path text,save_time text,cid text,is_failed text,token_id text,entry_id text)";
		db.execSQL(DRAFT_INFO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
