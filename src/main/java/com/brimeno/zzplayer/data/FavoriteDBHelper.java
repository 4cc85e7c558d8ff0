/*
 * Creates and versions favorite.db, whose favorite table is an FTS3 virtual table so titles can be
 * searched with MATCH. Any version change, up or down, drops the table and recreates it empty, so
 * stored favorites are lost.
 */
package com.brimeno.zzplayer.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteDBHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "favorite.db";

	public FavoriteDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		// FTS3 ignores the declared column types, stores every column as text and indexes each one
		// for full-text search.
		String sql = "CREATE VIRTUAL TABLE " + FavoriteDB.TABLE_FAVORITE + " USING fts3 ("
				+ FavoriteDB.COL_TITLE + " varchar(256), " + FavoriteDB.COL_THUMBNAIL + " varchar(300), " +

		FavoriteDB.COL_DURATION + " INTEGER, " + FavoriteDB.COL_TYPE + " varchar(10), " + FavoriteDB.COL_URL
				+ " varchar(256))";

		db.execSQL(sql);
	}

	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// a downgrade recreates the table just like an upgrade
		onUpgrade(db, oldVersion, newVersion);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + FavoriteDB.TABLE_FAVORITE);
		onCreate(db);
	}

}
