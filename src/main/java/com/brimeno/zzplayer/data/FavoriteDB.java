package com.brimeno.zzplayer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.brimeno.portal.client.model.vo.IFavoritable;
import com.brimeno.zzplayer.vo.FavoriteVideo;

import java.io.File;
import java.util.ArrayList;

public class FavoriteDB {

	public static final String TABLE_FAVORITE = "favorite";

	public static final String COL_TITLE = "title";
	/**
	 * rowid is the table's implicit key and grows with each insert, so "desc" lists newest first
	 * and min() finds the oldest.
	 */
	public static final String COL_ID = "rowid";
	public static final String COL_THUMBNAIL = "thumbnail";
	public static final String COL_URL = "url";
	public static final String COL_DURATION = "duration";
	public static final String COL_TYPE = "type";

	/**
	 * Each insert beyond this cap removes one row, so the table settles at this size.
	 */
	public static final int MAX_FAVORITE_COUNT = 1000;

	/**
	 * A new helper is built on every call; callers close the database they open from it.
	 */
	public static synchronized SQLiteOpenHelper getSQLiteOpenHelper(
			Context context) {
		SQLiteOpenHelper sDBHelper = new FavoriteDBHelper(context);
		// The table is made (or upgraded) here under the class lock, not by two callers at once.
		sDBHelper.getWritableDatabase().close();
		return sDBHelper;
	}

	public static int getFavoriteCount(Context context) {
		int count = 0;
		SQLiteDatabase db = getSQLiteOpenHelper(context).getReadableDatabase();
		try {
			count = countRows(db, TABLE_FAVORITE, null, null);
		} finally {
			db.close();
		}

		return count;
	}

	/**
	 * Only the URL is compared, so the same URL saved under another type still counts as a
	 * favorite.
	 */
	public static boolean isFavorite(Context c, IFavoritable video) {
		int count = 0;
		SQLiteDatabase db = getSQLiteOpenHelper(c).getReadableDatabase();

		try {
			count = countRows(db, TABLE_FAVORITE, COL_URL + " = ?",
					new String[] { video.getUrl() });
			return (count > 0);
		} finally {
			db.close();
		}
	}

	private static void loadFavoritesByType(Context c, ArrayList items,
			String category) {
		SQLiteOpenHelper dbHelper = getSQLiteOpenHelper(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cr = null;
		try {
			cr = db.query(TABLE_FAVORITE, new String[] { COL_ID, COL_TITLE,
					COL_THUMBNAIL, COL_DURATION, COL_TYPE, COL_URL }, COL_TYPE
					+ " = ?", new String[] { category }, null, null, COL_ID
					+ " desc");
			if (cr == null) {
				return;
			}

			FavoriteVideo item = null;
			while (cr.moveToNext()) {
				item = new FavoriteVideo();
				item.setUid(cr.getLong(0) + "");
				item.setTitle(cr.getString(1));
				item.setThumbnail(cr.getString(2));
				item.setDuration(cr.getLong(3));
				item.setType(cr.getString(4));
				item.setUrl(cr.getString(5));
				if (IFavoritable.FAVORITE_TYPE_LOCAL.equals(item.getType())) {
					String str = item.getUrl();
					if (str != null && str.startsWith("file://")) {
						str = str.substring("file://".length());
						File f = new File(str);
						if (!f.exists()) {
							continue;
						}
					}
				}
				items.add(item);
			}

		} finally {
			if (cr != null) {
				cr.close();
			}
			db.close();
		}
	}

	// full-text search on the title, e.g. title match '"word*"'
	private static void searchFavorites(Context c, ArrayList searchResult,
			String whereClause) {
		SQLiteOpenHelper dbHelper = getSQLiteOpenHelper(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cr = null;
		try {
			String andWhere = null;
			String[] args = new String[] {};
			// An empty or null search text leaves no WHERE clause, so every favorite is returned.
			// Otherwise cat becomes the MATCH phrase "cat*", so a '-' in the text is not an operator.
			if (!TextUtils.isEmpty(whereClause)) {
				andWhere = COL_TITLE + " match ?";
				args = new String[] { "\"" + whereClause + "*\"" };
			}

			cr = db.query(TABLE_FAVORITE, new String[] { COL_ID, COL_TITLE,
					COL_THUMBNAIL, COL_DURATION, COL_TYPE, COL_URL }, andWhere,
					args, null, null, COL_ID + " desc");
			if (cr == null) {
				return;
			}

			FavoriteVideo m = null;
			while (cr.moveToNext()) {
				m = new FavoriteVideo();
				m.setUid(cr.getLong(0) + "");
				m.setTitle(cr.getString(1));
				m.setThumbnail(cr.getString(2));
				m.setDuration(cr.getLong(3));
				m.setType(cr.getString(4));
				m.setUrl(cr.getString(5));
				// filter wrong local path
				if (IFavoritable.FAVORITE_TYPE_LOCAL.equals(m.getType())) {
					String str = m.getUrl();
					if (str != null && str.startsWith("file://")) {
						str = str.substring("file://".length());
						File f = new File(str);
						if (!f.exists()) {
							continue;
						}
					}
				}
				searchResult.add(m);
			}

		} finally {
			if (cr != null) {
				cr.close();
			}
			db.close();
		}
	}

	/**
	 * Only FAVORITE_TYPE_ALL uses extra, as the title search text; any other category ignores it.
	 */
	public static ArrayList selectFavorite(Context c, String category, String extra) {
		ArrayList searchResult = new ArrayList();
		if (IFavoritable.FAVORITE_TYPE_ALL.equals(category)) {
			searchFavorites(c, searchResult, extra);
		} else {
			loadFavoritesByType(c, searchResult, category);
		}
		return searchResult;
	}

	/**
	 * Returns 1 after an insert and the updated row count after an update; when the update touches
	 * nothing and the insert fails (insert gives -1), the result is that 0.
	 */
	private static int saveFavorite(SQLiteDatabase db, IFavoritable item) {
		int result = 1;
		ContentValues values = new ContentValues();
		values.put(COL_TITLE, item.getTitle());
		values.put(COL_THUMBNAIL, item.getThumbnail());
		values.put(COL_DURATION, item.getDuration());
		values.put(COL_TYPE, item.getType());
		values.put(COL_URL, item.getUrl());

		int updated = db.update(TABLE_FAVORITE, values, COL_URL + " = ?",
				new String[] { item.getUrl() });
		if (updated < 1 && db.insert(TABLE_FAVORITE, "", values) > 0) {
			// An empty clause counts every row; with the cap at 1000, the insert that makes 1001
			// rows deletes the row with the smallest rowid.
			if (countRows(db, TABLE_FAVORITE, "", new String[] {}) > MAX_FAVORITE_COUNT) {
				db.delete(TABLE_FAVORITE, COL_ID + " = (select min("
						+ COL_ID + ") from " + TABLE_FAVORITE + ")",
						new String[] {});
			}
		} else {
			result = updated;
		}
		return result;
	}

	public static int updateFavorite(Context c, IFavoritable favorite) {
		int result = 0;
		SQLiteOpenHelper dbHelper = getSQLiteOpenHelper(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			result = saveFavorite(db, favorite);
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * The clause is appended as raw SQL while args are bound to its placeholders; a null cursor or
	 * empty result gives 0.
	 */
	private static int countRows(SQLiteDatabase db, String table,
			String clause, String[] args) {
		int count = 0;
		String sql = "select count(*) from " + table;
		if (!TextUtils.isEmpty(clause)) {
			sql += " where " + clause;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			if (cursor == null) {
				return 0;
			}
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Returns true when the item was absent and a save was attempted, and false when an existing
	 * entry was deleted.
	 */
	public static boolean switchFavorite(Context c, IFavoritable item) {
		boolean handled = false;

		SQLiteOpenHelper dbHelper = getSQLiteOpenHelper(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			boolean isFav = countRows(db, TABLE_FAVORITE, COL_URL + " = ?",
					new String[] { item.getUrl() }) > 0;
			if (isFav) {
				db.delete(TABLE_FAVORITE, COL_URL + " = ?",
						new String[] { item.getUrl() });
			} else {
				handled = true;
				saveFavorite(db, item);
			}
		} finally {
			db.close();
		}

		return handled;
	}
}
