/*
 * Creates and versions dlengine.db, the database holding the task table that DownloadEngineDB
 * reads and writes.
 */
package com.brimeno.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadEngineDBHelper 
  extends SQLiteOpenHelper
{
  public static final String DATABASE_NAME = "dlengine.db";
  public static final int DATABASE_VERSION = 2;

  public DownloadEngineDBHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database)
  {
    // The id primary key is 32 characters, the length of a Sequence.randomKey value.
    database.execSQL("CREATE TABLE IF NOT EXISTS task(id char(32) primary key, url varchar(1024), thumbnail varchar(1024), title varchar(256), desc varchar(256), path varchar(256), status integer, total_size bigint, time_length bigint, show_notify integer, allow_scanner integer)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
  {
    // Any version change drops the table and recreates it empty, discarding every stored task.
    database.execSQL("drop table if exists task");
    onCreate(database);
  }
}
