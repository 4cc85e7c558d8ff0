/*
 * Creates and upgrades player.db with the two tables that PlayerDB reaches through its providers:
 * a full-text media table, which folder and title MATCH queries need, and a plain stream_video
 * table. Neither declares an id, so rows are addressed by the implicit rowid. An upgrade drops and
 * rebuilds both tables, losing all stored rows and positions, then uses the kept Context to
 * broadcast a request to index media files again.
 */
package com.brimeno.zzplayer.data;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brimeno.zzplayer.MainApplication;

public class PlayerDBHelper extends SQLiteOpenHelper {

	private Context context;
	public static final String DATABASE_NAME = "player.db";
	public static final int DATABASE_VERSION = 1;

	public PlayerDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		// Created as an FTS3 virtual table rather than a normal table, so the folder and title
		// columns accept MATCH phrase and prefix queries.
		String createMedia = "CREATE VIRTUAL TABLE media USING fts3"
				+ " (folder varchar(128),"
				+ " folder_name varchar(50),"
				+ " title varchar(256),"
				+ " thumb_id char(32),"
				+ " duration INTEGER,"
				+ " position INTEGER,"
				+ " file_size INTEGER,"
				+ " width INTEGER,"
				+ " height INTEGER,"
				+ " mime_type varchar(50),"
				+ " date_token INTEGER,"
				+ " data varchar(256),"
				+ " is_valid INTEGER default(1))";
		sqliteDatabase.execSQL(createMedia);

		String createOnline = "CREATE TABLE stream_video("
				+ " title varchar(128),"
				+ " url text,"
				+ " date_token INTEGER,"
				+ " position INTEGER)";
		sqliteDatabase.execSQL(createOnline);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Dropping first lets the CREATE statements below run without clashing with existing
		// tables; this happens for any oldVersion, so all rows are lost.
		String dropMedia = "drop table if exists media";
		sqLiteDatabase.execSQL(dropMedia);

		String dropStreamVideo = "drop table if exists stream_video";
		sqLiteDatabase.execSQL(dropStreamVideo);

		String createMedia = "CREATE VIRTUAL TABLE media USING fts3"
				+ " (folder varchar(128),"
				+ " folder_name varchar(50),"
				+ " title varchar(256),"
				+ " thumb_id char(32),"
				+ " duration INTEGER,"
				+ " position INTEGER,"
				+ " file_size INTEGER,"
				+ " width INTEGER,"
				+ " height INTEGER,"
				+ " mime_type varchar(50),"
				+ " date_token INTEGER,"
				+ " data varchar(256),"
				+ " is_valid INTEGER default(1))";
		sqLiteDatabase.execSQL(createMedia);

		String createOnline = "CREATE TABLE stream_video("
				+ " title varchar(128),"
				+ " url text,"
				+ " date_token INTEGER,"
				+ " position INTEGER)";
		sqLiteDatabase.execSQL(createOnline);

		// tables were recreated, ask for the media files to be indexed again
		Intent intent = new Intent(MainApplication.ACTION_NEEDINDEXMEDIAS);
		context.sendBroadcast(intent);
	}
}
