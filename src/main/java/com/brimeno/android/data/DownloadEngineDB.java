package com.brimeno.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Static access to the task table. Every public method opens its own helper and closes the
 * database before returning. All of them lock on the class.
 */
public final class DownloadEngineDB {
    private static synchronized int clearTasks(Context context, SQLiteDatabase database) {

        // A null where clause deletes every row. Returns the number of rows deleted.
        return database.delete("task", null, new String[0]);
    }

    /**
     * Updates by id, or inserts when no row matched. Returns the updated count (at most 1, since
     * id is the primary key). Returns 1 after a successful insert, or 0 when insert fails and
     * returns -1.
     */
    private static int saveTaskRow(SQLiteDatabase database, DownloadEngineDB$Task task) {
        int i = 1;

        ContentValues values = new ContentValues();
        values.put("id", task.getId());
        values.put("url", task.getUrl());
        values.put("thumbnail", task.getThumbnail());
        values.put("title", task.getTitle());
        values.put("desc", task.getDesc());
        values.put("path", task.getPath());
        values.put("status", Integer.valueOf(task.getStatus()));
        values.put("total_size", Long.valueOf(task.getTotalSize()));
        values.put("time_length", Long.valueOf(task.getTimeLength()));
        // Booleans are stored as 0 or 1, matching the == 1 test in getAllTasks.
        boolean show = task.isShowNotify();
        int j;
        if (!show)
            j = 0;
        else
            j = 1;
        values.put("show_notify", Integer.valueOf(j));
        boolean scaner = task.isAllowScanner();
        int m;
        if (!scaner)
            m = 0;
        else
            m = 1;
        values.put("allow_scanner", Integer.valueOf(m));

        // Update the existing row, insert it when there is none yet
        int k = database.update("task", values, "id = ?", new String[]{task.getId()});
        if ((k < 1) && (database.insert("task", null, values) >= 0)) {
            k = i;
            return k;
        }
        return k;
    }

    /**
     * Returns the url of the deleted row, or "" when no row has this id.
     */
    public static synchronized String deleteTask(Context context, String id) {
        String url = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;

        SQLiteOpenHelper dleHelper = getSQLiteOpenHelper(context);
        db = dleHelper.getWritableDatabase();
        try {
            cursor = db.query("task", new String[]{"url"}, "id = ?", new String[]{id}, null, null, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                url = cursor.getString(0);
                db.delete("task", "id = ?", new String[]{id});
            }
            return url;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Appends to tasks without clearing it. Then every status-4 task, including entries already in
     * the list, is dropped from both the list and the table.
     */
    public static synchronized void getAllTasks(Context context, ArrayList tasks) {
        SQLiteOpenHelper helper = getSQLiteOpenHelper(context);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("task", new String[]{"id", "url", "thumbnail", "title", "desc", "path", "status", "total_size", "time_length", "show_notify", "allow_scanner"}, "", new String[0], null, null, null);
            if (cursor == null)
                return;
            while (true) {
                if (cursor.moveToNext()) {
                    DownloadEngineDB$Task task = new DownloadEngineDB$Task();
                    task.setId(cursor.getString(0));
                    task.setUrl(cursor.getString(1));
                    task.setThumbnail(cursor.getString(2));
                    task.setTitle(cursor.getString(3));
                    task.setDesc(cursor.getString(4));
                    task.setPath(cursor.getString(5));
                    task.setStatus(cursor.getInt(6));
                    task.setTotalSize(cursor.getLong(7));
                    task.setTimeLength(cursor.getLong(8));
                    boolean booleam1 = cursor.getInt(9) == 1;
                    task.setShowNotify(booleam1);
                    boolean booleam2 = cursor.getInt(10) == 1;
                    task.setAllowScanner(booleam2);
                    tasks.add(task);
                    continue;
                }
                int count = tasks.size() - 1;
                // Tasks with status 4 are removed from the database and the list
                DownloadEngineDB$Task task;
                // Walks backwards so that remove(i) does not shift entries not yet visited.
                for (int i = count; i >= 0; i--) {
                    task = (DownloadEngineDB$Task) tasks.get(i);
                    int j = task.getStatus();
                    if (j != 4) {
                        continue;
                    }
                    // deleteTask opens its own connection. The class lock is reentrant, so this
                    // nested synchronized call does not block.
                    deleteTask(context, task.getId());
                    tasks.remove(i);
                }
                return;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * Creates a new helper on every call. Callers close the database they get from it.
     */
    public static synchronized SQLiteOpenHelper getSQLiteOpenHelper(Context context) {
        return new DownloadEngineDBHelper(context);
    }

    /**
     * Replaces the whole table with tasks. No transaction is used, so a false return leaves only
     * the rows saved before the failing one. An empty list empties the table and returns true.
     */
    public static synchronized boolean restoreTasks(Context context, ArrayList tasks) {
        boolean b = false;
        SQLiteOpenHelper sqLiteOpenHelper = getSQLiteOpenHelper(context);
        SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();
        try {
            clearTasks(context, sqLiteDatabase);
            Iterator iterator = tasks.iterator();
            while (iterator.hasNext()) {
                DownloadEngineDB$Task task = (DownloadEngineDB$Task) iterator.next();
                if (saveTaskRow(sqLiteDatabase, task) < 1)
                    return false;

            }
            b = true;
        } finally {
            sqLiteDatabase.close();
        }
        return b;
    }

    /**
     * Returns 1 when the row was updated or inserted, 0 when both failed.
     */
    public static synchronized int saveTask(Context context,
                                            DownloadEngineDB$Task task) {
        int i = 0;
        SQLiteOpenHelper helper = getSQLiteOpenHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            i = saveTaskRow(database, task);
            return i;
        } finally {
            database.close();
        }
    }
}
