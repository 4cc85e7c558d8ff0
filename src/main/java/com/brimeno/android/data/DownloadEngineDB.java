/*
 * Persists download tasks in the SQLite table task, mapping each column to a field of the nested
 * Task bean. Every public method builds a fresh DownloadEngineDBHelper, opens the database and
 * closes it in a finally block. All methods are static synchronized on the class, so calls from
 * different threads run one at a time, and getAllTasks can call deleteTask re-entrantly.
 * saveTaskRow is the upsert shared by saveTask and restoreTasks; restoreTasks replaces the whole
 * table with a list, and getAllTasks reads every row and purges tasks whose status is 4.
 */
package com.brimeno.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class DownloadEngineDB {
    /**
     * A null where clause matches every row, so this empties the table and returns the number of
     * rows deleted. The caller owns and closes the database.
     */
    private static synchronized int clearTasks(Context context, SQLiteDatabase database) {

        return database.delete("task", null, new String[0]);
    }

    /**
     * Upserts by id: it tries an update first and inserts when no row matched. A new id updates 0
     * rows and the insert returns a row id of at least 0, giving 1. A failed insert returns -1, so
     * the result stays 0, meaning nothing was written.
     */
    private static int saveTaskRow(SQLiteDatabase database, Task task) {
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
        // Booleans are stored as 1 or 0, and getAllTasks reads them back by comparing with 1.
        values.put("show_notify", Integer.valueOf(task.isShowNotify() ? 1 : 0));
        values.put("allow_scanner", Integer.valueOf(task.isAllowScanner() ? 1 : 0));

        // Update the existing row, insert it when there is none yet
        int updated = database.update("task", values, "id = ?", new String[]{task.getId()});
        if ((updated < 1) && (database.insert("task", null, values) >= 0)) {
            return 1;
        }
        return updated;
    }

    /**
     * Returns the url of the removed row, or the initial empty value when no row has this id, in
     * which case nothing is deleted. The url is read before the delete because the row is gone
     * afterwards.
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
     * Appends to the caller's list without clearing it. It then walks the whole list, including
     * entries that were already there, and deletes each status-4 task from both the table and the
     * list.
     */
    public static synchronized void getAllTasks(Context context, ArrayList tasks) {
        SQLiteOpenHelper helper = getSQLiteOpenHelper(context);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // An empty selection with no arguments returns every row. The column order here fixes
            // the indexes 0 to 10 read below.
            cursor = database.query("task", new String[]{"id", "url", "thumbnail", "title", "desc", "path", "status", "total_size", "time_length", "show_notify", "allow_scanner"}, "", new String[0], null, null, null);
            if (cursor == null)
                return;
            while (true) {
                if (cursor.moveToNext()) {
                    Task task = new Task();
                    task.setId(cursor.getString(0));
                    task.setUrl(cursor.getString(1));
                    task.setThumbnail(cursor.getString(2));
                    task.setTitle(cursor.getString(3));
                    task.setDesc(cursor.getString(4));
                    task.setPath(cursor.getString(5));
                    task.setStatus(cursor.getInt(6));
                    task.setTotalSize(cursor.getLong(7));
                    task.setTimeLength(cursor.getLong(8));
                    task.setShowNotify(cursor.getInt(9) == 1);
                    task.setAllowScanner(cursor.getInt(10) == 1);
                    tasks.add(task);
                    continue;
                }
                int count = tasks.size() - 1;
                // Tasks with status 4 are removed from the database and the list
                Task task;
                // Walking backwards keeps the indexes of unvisited items valid after remove(i).
                // For example, [A(4), B(1), C(4)] loses C at index 2, keeps B, then loses A at
                // index 0, leaving [B].
                for (int i = count; i >= 0; i--) {
                    task = (Task) tasks.get(i);
                    if (task.getStatus() != 4) {
                        continue;
                    }
                    // deleteTask is static synchronized on the same class, so the lock is
                    // re-entered. It opens and closes its own database while this one is still
                    // open.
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

    public static synchronized SQLiteOpenHelper getSQLiteOpenHelper(Context context) {
        return new DownloadEngineDBHelper(context);
    }

    /**
     * Clears the table, then saves each task in list order. It returns false at the first row that
     * cannot be saved and true once every row is written, so an empty list leaves the table empty
     * and returns true.
     */
    public static synchronized boolean restoreTasks(Context context, ArrayList tasks) {
        boolean restored = false;
        SQLiteOpenHelper sqLiteOpenHelper = getSQLiteOpenHelper(context);
        SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();
        try {
            clearTasks(context, sqLiteDatabase);
            Iterator iterator = tasks.iterator();
            while (iterator.hasNext()) {
                Task task = (Task) iterator.next();
                if (saveTaskRow(sqLiteDatabase, task) < 1)
                    return false;

            }
            restored = true;
        } finally {
            sqLiteDatabase.close();
        }
        return restored;
    }

    /**
     * Returns 1 when the row was updated or inserted and 0 when neither worked.
     */
    public static synchronized int saveTask(Context context,
                                            Task task) {
        SQLiteOpenHelper helper = getSQLiteOpenHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            return saveTaskRow(database, task);
        } finally {
            database.close();
        }
    }

    /**
     * In-memory form of one task row: getAllTasks fills it from a cursor, and saveTaskRow writes
     * it back field by field. It is Serializable, so instances can go through Java serialization.
     */
    public static class Task implements BaseColumns, Serializable
    {
        /**
         * These constants repeat the names that DownloadEngineDB spells out as literals, so
         * renaming a column means changing both places.
         */
        public static final String COLUMN_DESC = "desc";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_THUMBNAIL = "thumbnail";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_TOTAL_SIZE = "total_size";
        public static final String COLUMN_TIME_LENGTH = "time_length";
        public static final String COLUMN_SHOW_NOTIFY = "show_notify";//是否显示通知栏
        public static final String COLUMN_ALLOW_SCANNER = "allow_scanner";//是否允许媒体扫描
        public static final String TABLE_NAME = "task";
        private String desc;
        private String id;
        private String path;
        /**
         * Status 4 marks a task that getAllTasks deletes on the next load; other values are stored
         * as given.
         */
        private int status;
        private String thumbnail;
        private String title;
        private String url;
        private long totalSize;
        private long timeLength;
        private boolean showNotify;
        private boolean allowScanner;

        /**
         * Copies every field except totalSize and timeLength, which keep their current values. A
         * null argument changes nothing.
         */
        public void copy(Task task)
        {
            if (task == null)
                return;
            this.id = task.id;
            this.url = task.url;
            this.thumbnail = task.thumbnail;
            this.title = task.title;
            this.desc = task.desc;
            this.path = task.path;
            this.status = task.status;
            this.showNotify = task.showNotify;
            this.allowScanner = task.allowScanner;
        }

        public String getDesc()
        {
            return this.desc;
        }

        public String getId()
        {
            return this.id;
        }

        public String getPath()
        {
            return this.path;
        }

        public int getStatus()
        {
            return this.status;
        }

        public String getThumbnail()
        {
            return this.thumbnail;
        }

        public long getTimeLength() {
            return this.timeLength;
        }

        public String getTitle()
        {
            return this.title;
        }

        public long getTotalSize() {
            return this.totalSize;
        }

        public String getUrl()
        {
            return this.url;
        }

        public boolean isAllowScanner()
        {
            return this.allowScanner;
        }

        public boolean isShowNotify()
        {
            return this.showNotify;
        }

        public void setAllowScanner(boolean allowScanner)
        {
            this.allowScanner = allowScanner;
        }

        public void setDesc(String desc)
        {
            this.desc = desc;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        public void setShowNotify(boolean showNotify)
        {
            this.showNotify = showNotify;
        }

        public void setStatus(int status)
        {
            this.status = status;
        }

        public void setThumbnail(String thumbnail)
        {
            this.thumbnail = thumbnail;
        }

        public void setTimeLength(long timeLength) {
            this.timeLength = timeLength;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }
    }
}
