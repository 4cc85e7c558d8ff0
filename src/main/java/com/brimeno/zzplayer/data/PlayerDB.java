package com.brimeno.zzplayer.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brimeno.android.data.Sequence;
import com.brimeno.android.utils.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Video files database helper. This is used to query video files: folders,
 * lists of files in a folder, etc.
 */
public class PlayerDB {

	/**
	 * Resets the saved playback position to 0 for every row of both the local media table and the
	 * stream video table, since neither update has a selection.
	 */
	public static void clearPlayHistory(Context context) {
		ContentValues values = new ContentValues();
		values.put(PlayerDB$Media.COL_POSITION, 0);
		context.getContentResolver().update(PlayerDB$Media.CONTENT_URI, values,
				null, null);

		ContentValues values2 = new ContentValues();
		values2.put(PlayerDB$StreamVideo.COL_POSITION, 0);
		context.getContentResolver().update(
				PlayerDB$StreamVideo.CONTENT_URI, values2, null, null);

	}

	/**
	 * Delete specified invalid file.
	 */
	public static final PlayerDB$Media deleteInvalidFile(final Context context,
			final String path) {
		// Only rows already flagged invalid qualify, so a valid row with the same path is left
		// alone.
		String selection = "is_valid = 0 and data = ?";
		String[] selectionArgs = { path };
		// toMedia reads by index, so this list must keep exactly this order.
		String[] columns = { PlayerDB$Media.COL_ID, PlayerDB$Media.COL_FOLDER,
				PlayerDB$Media.COL_FOLDER_NAME, PlayerDB$Media.COL_TITLE, PlayerDB$Media.COL_THUMB_ID,
				PlayerDB$Media.COL_DURATION, PlayerDB$Media.COL_POSITION, PlayerDB$Media.COL_FILE_SIZE,
				PlayerDB$Media.COL_WIDTH, PlayerDB$Media.COL_HEIGHT, PlayerDB$Media.COL_MIME_TYPE,
				PlayerDB$Media.COL_DATE_TOKEN, PlayerDB$Media.COL_DATA };
		Cursor c = null;
		try {
			c = context.getContentResolver().query(PlayerDB$Media.CONTENT_URI, columns,
					selection, selectionArgs, null);
			if (c == null) {
				return null;
			}
			// Only the first matching row is read, deleted and returned. Null means no match or a
			// null cursor.
			if (c.moveToFirst()) {
				PlayerDB$Media media = toMedia(c);
				String _id = "" + media.getId();
				// Deletes by rowid rather than by path, so only the row just read is removed.
				String where = PlayerDB$Media.COL_ID + " = ?";
				String[] whereArgs = { _id };
				context.getContentResolver().delete(PlayerDB$Media.CONTENT_URI, where,
						whereArgs);
				return media;
			} else {
				return null;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Delete invalid files in the specified folder.
	 */
	public static void deleteInvalidInFolder(final Context context,
			final String folder) {
		// media is an FTS3 table, so "match" is a full-text token query rather than equality. The
		// path goes in as a phrase, so a '-' in it is not read as an operator; the trailing "*"
		// makes the last token a prefix, so subfolders match too.
		String where = PlayerDB$Media.COL_IS_VALID + " = 0 and " + PlayerDB$Media.COL_FOLDER
				+ " match ?";
		String[] whereArgs = { "\"" + folder + "*\"" };
		context.getContentResolver().delete(PlayerDB$Media.CONTENT_URI, where, whereArgs);
	}

	/**
	 * Rows are removed only when the file is already gone or File.delete succeeds. If the delete
	 * fails nothing changes, and the same object is returned either way.
	 */
	public static PlayerDB$Media deleteMedia(Context context, PlayerDB$Media media) {
		String _id = "" + media.getId();
		String where = PlayerDB$Media.COL_ID + " = ?";
		String[] whereArgs = { _id };
		ContentResolver contentResolver = context.getContentResolver();
		File targerFile = new File(media.getData());
		if ((targerFile.exists() == false) || targerFile.delete()) {
			// Also removes the MediaStore entry for this path, not just the app's own row.
			contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media.DATA + " = ?", new String[] { media.getData() });
			context.getContentResolver().delete(PlayerDB$Media.CONTENT_URI, where,
					whereArgs);
		}
		return media;
	}

	/**
	 * Delete stream video in database. Return true if rows deleted.
	 */
	public static boolean deleteStreamVideo(final Context context, long id) {
		String where = PlayerDB$StreamVideo.COL_ID + " = ?";
		String[] whereArgs = { "" + id };
		int count = context.getContentResolver().delete(
				PlayerDB$StreamVideo.CONTENT_URI, where, whereArgs);
		return count > 0;
	}

	/**
	 * Get all folders of video files contained. Return a list of maps. Each map
	 * has a "folder", "name" and "count" key. The key "folder" is the folder
	 * path, "name" is the folder name and "count" is video files count in the
	 * folder.
	 */
	public static ArrayList getFolders(final Context context) {
		// Maps the folder path to a FolderCountWrapper holding its display name and row count.
		Map folderMap = new HashMap();
		Cursor c = null;
		try {
			String[] columns = { PlayerDB$Media.COL_FOLDER, PlayerDB$Media.COL_FOLDER_NAME };
			c = context.getContentResolver().query(PlayerDB$Media.CONTENT_URI, columns,
					null, null, PlayerDB$Media.COL_FOLDER);
			if (c == null) {
				// A null cursor yields an empty list, never null.
				List folders = new ArrayList(0);
				return (ArrayList) folders;
			}
			while (c.moveToNext()) {
				String folder = c.getString(0);
				String folderName = c.getString(1);

				PlayerDB$FolderCountWrapper wrapper = (PlayerDB$FolderCountWrapper) folderMap
						.get(folder);
				if (wrapper == null) {
					// The first row of a folder starts its count at 1. Later rows only increment
					// it and keep the first name seen.
					folderMap.put(folder, new PlayerDB$FolderCountWrapper(folderName, 1));
				} else {
					wrapper.count++;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Filled in HashMap iteration order, so the folder sort of the query does not carry over
		// to the list.
		List result = new ArrayList(folderMap.size());
		Iterator entries = folderMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			Map map = new HashMap();
			map.put("folder", entry.getKey());
			map.put("name",
					((PlayerDB$FolderCountWrapper) entry.getValue()).folderName);
			map.put("count",
					((PlayerDB$FolderCountWrapper) entry.getValue()).count);
			result.add(map);
		}
		return (ArrayList) result;
	}

	/**
	 * Get media files of specified folder.
	 */
	public static ArrayList getMedias(final Context context, String folder) {
		String[] columns = { PlayerDB$Media.COL_ID, PlayerDB$Media.COL_FOLDER,
				PlayerDB$Media.COL_FOLDER_NAME, PlayerDB$Media.COL_TITLE, PlayerDB$Media.COL_THUMB_ID,
				PlayerDB$Media.COL_DURATION, PlayerDB$Media.COL_POSITION, PlayerDB$Media.COL_FILE_SIZE,
				PlayerDB$Media.COL_WIDTH, PlayerDB$Media.COL_HEIGHT, PlayerDB$Media.COL_MIME_TYPE,
				PlayerDB$Media.COL_DATE_TOKEN, PlayerDB$Media.COL_DATA };
		// Exact equality, unlike the FTS match used by the invalidation methods, so subfolders are
		// not included.
		String selection = PlayerDB$Media.COL_FOLDER + " = ?";
		String[] selectionArgs = { folder };
		String sortOrder = PlayerDB$Media.COL_DATE_TOKEN + " desc";
		List result = new ArrayList();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(PlayerDB$Media.CONTENT_URI, columns,
					selection, selectionArgs, sortOrder);
			if (c == null) {
				return (ArrayList) result;
			}
			while (c.moveToNext()) {
				PlayerDB$Media media = toMedia(c);
				// Rows whose file no longer exists are deleted from the table during the scan and
				// left out of the result.
				boolean isFileExist = (new File(media.getData())).exists();
				if (isFileExist == false) {
					String _id = "" + media.getId();
					String where = PlayerDB$Media.COL_ID + " = ?";
					String[] whereArgs = { _id };
					context.getContentResolver().delete(PlayerDB$Media.CONTENT_URI,
							where, whereArgs);
					continue;
				}
				result.add(media);
			}
			return (ArrayList) result;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Get stream videos in database.
	 */
	public static ArrayList getOnlineVideos(final Context context) {
		String[] columns = { PlayerDB$StreamVideo.COL_ID, PlayerDB$StreamVideo.COL_TITLE,
				PlayerDB$StreamVideo.COL_URL, PlayerDB$StreamVideo.COL_DATE_TOKEN,
				PlayerDB$StreamVideo.COL_POSITION };
		String sortOrder = PlayerDB$StreamVideo.COL_DATE_TOKEN + " desc";
		List result = new ArrayList();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					PlayerDB$StreamVideo.CONTENT_URI, columns, null, null, sortOrder);
			if (c == null) {
				return (ArrayList) result;
			}
			while (c.moveToNext()) {
				PlayerDB$StreamVideo onlineVideo = toOnLineVideo(c);
				result.add(onlineVideo);
			}
			return (ArrayList) result;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads by position, so the cursor must project these 13 columns in this order: id, folder,
	 * folder name, title, thumb id, duration, position, size, width, height, mime type, date
	 * token, data.
	 */
	protected static PlayerDB$Media toMedia(Cursor dataSet) {
		PlayerDB$Media data = new PlayerDB$Media();
		int i = 0;
		data.setId(dataSet.getLong((i++)));
		data.setFolder(dataSet.getString(i++));
		data.setFolderName(dataSet.getString(i++));
		data.setTitle(dataSet.getString(i++));
		data.setThumbId(dataSet.getString(i++));
		data.setDuration(dataSet.getLong(i++));
		data.setPosition(dataSet.getLong(i++));
		data.setSize(dataSet.getLong(i++));
		data.setWidth(dataSet.getInt(i++));
		data.setHeight(dataSet.getInt(i++));
		data.setMimeType(dataSet.getString(i++));
		data.setDateToken(dataSet.getLong(i++));
		data.setData(dataSet.getString(i++));
		return data;
	}

	/**
	 * Mark the specified file as "invalid".
	 */
	final public static void makeFileInvalid(final Context context,
			final String path) {
		String where = PlayerDB$Media.COL_DATA + " = ?";
		String[] whereArgs = { path };
		ContentValues values = new ContentValues();
		values.put(PlayerDB$Media.COL_IS_VALID, 0);
		context.getContentResolver().update(PlayerDB$Media.CONTENT_URI, values, where,
				whereArgs);
	}

	/**
	 * Flags matching rows invalid but keeps them. deleteInvalidFile or deleteInvalidInFolder
	 * removes them later. The folder match is the same FTS token query as in
	 * deleteInvalidInFolder.
	 */
	public static void makeFolderInvalid(Context context, String path) {
		String where = PlayerDB$Media.COL_FOLDER + " match ?";
		String[] whereArgs = { "\"" + path + "*\"" };
		ContentValues values = new ContentValues();
		values.put(PlayerDB$Media.COL_IS_VALID, 0);
		context.getContentResolver().update(PlayerDB$Media.CONTENT_URI, values, where,
				whereArgs);
	}

	public static ArrayList queryMedias(final Context context,
			final String title) {
		String[] columns = { PlayerDB$Media.COL_ID, PlayerDB$Media.COL_FOLDER,
				PlayerDB$Media.COL_FOLDER_NAME, PlayerDB$Media.COL_TITLE, PlayerDB$Media.COL_THUMB_ID,
				PlayerDB$Media.COL_DURATION, PlayerDB$Media.COL_POSITION, PlayerDB$Media.COL_FILE_SIZE,
				PlayerDB$Media.COL_WIDTH, PlayerDB$Media.COL_HEIGHT, PlayerDB$Media.COL_MIME_TYPE,
				PlayerDB$Media.COL_DATE_TOKEN, PlayerDB$Media.COL_DATA };
		String selection = PlayerDB$Media.COL_TITLE + " match ?";
		// The title goes into an FTS3 match as a phrase, so this is a token query, not a substring
		// search; a '-' in it is not read as an operator, and the trailing "*" makes the last
		// token a prefix.
		String[] selectionArgs = { "\"" + title + "*\"" };
		String sortOrder = PlayerDB$Media.COL_DATE_TOKEN + " desc";
		List result = new ArrayList();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(PlayerDB$Media.CONTENT_URI, columns,
					selection, selectionArgs, sortOrder);
			if (c == null) {
				return (ArrayList) result;
			}
			while (c.moveToNext()) {
				PlayerDB$Media media = toMedia(c);
				// As in getMedias, rows for missing files are deleted and skipped.
				boolean isFileExist = (new File(media.getData())).exists();
				if (isFileExist == false) {
					String _id = "" + media.getId();
					String where = PlayerDB$Media.COL_ID + " = ?";
					String[] whereArgs = { _id };
					context.getContentResolver().delete(PlayerDB$Media.CONTENT_URI,
							where, whereArgs);
					continue;
				}
				result.add(media);
			}
			return (ArrayList) result;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Removes only the rows for this path. The file and the MediaStore entry are untouched.
	 */
	public static void removeMedia(final Context context, final String path) {
		String where = PlayerDB$Media.COL_DATA + " = ?";
		String[] whereArgs = { path };
		context.getContentResolver().delete(PlayerDB$Media.CONTENT_URI, where,
				whereArgs);
	}

	/**
	 * Column order must match getOnlineVideos: id, title, url, date token, position.
	 */
	public static PlayerDB$StreamVideo toOnLineVideo(Cursor dataSet) {
		PlayerDB$StreamVideo data = new PlayerDB$StreamVideo();
		int i = 0;
		data.setId(dataSet.getLong((i++)));
		data.setTitle(dataSet.getString(i++));
		data.setUrl(dataSet.getString(i++));
		data.setDateToken(dataSet.getLong(i++));
		data.setPosition(dataSet.getLong(i++));
		return data;
	}

	/**
	 * Upsert keyed on the file path: it updates every row with this data value and inserts only
	 * when none exists.
	 */
	public static PlayerDB$Media updateMedia(Context context, PlayerDB$Media media) {
		ContentValues values = new ContentValues();
		values.put(PlayerDB$Media.COL_FOLDER, media.getFolder());
		values.put(PlayerDB$Media.COL_FOLDER_NAME, media.getFolderName());
		values.put(PlayerDB$Media.COL_TITLE, media.getTitle());
		values.put(PlayerDB$Media.COL_DATE_TOKEN,
				(new File(media.getData())).lastModified());
		values.put(PlayerDB$Media.COL_DURATION, media.getDuration());
		// A negative position leaves the stored position unchanged on update.
		if (media.getPosition() >= 0L) {
			values.put(PlayerDB$Media.COL_POSITION, media.getPosition());
		}
		values.put(PlayerDB$Media.COL_FILE_SIZE, media.getSize());
		values.put(PlayerDB$Media.COL_WIDTH, media.getWidth());
		values.put(PlayerDB$Media.COL_HEIGHT, media.getHeight());
		values.put(PlayerDB$Media.COL_MIME_TYPE, media.getMimeType());
		values.put(PlayerDB$Media.COL_DATA, media.getData());
		values.put(PlayerDB$Media.COL_IS_VALID, 1);

		String where = PlayerDB$Media.COL_DATA + " = ?";
		String[] whereArgs = { media.getData() };
		// The class lock keeps update-then-insert together within this process, so two callers
		// cannot both insert a row for the same path.
		synchronized (PlayerDB.class) {
			int count = context.getContentResolver().update(PlayerDB$Media.CONTENT_URI,
					values, where, whereArgs);
			if (count < 1) {
				// Only a new row gets a random thumb id and position 0. An update keeps the stored
				// thumb id.
				media.setThumbId(Sequence.randomKey());
				values.put(PlayerDB$Media.COL_THUMB_ID, media.getThumbId());
				values.put(PlayerDB$Media.COL_POSITION, 0);
				context.getContentResolver()
						.insert(PlayerDB$Media.CONTENT_URI, values);
			}
			return media;
		}
	}

	public static void updatePlayPosition(final Context context,
			final String path, final long position) {
		String where = PlayerDB$Media.COL_DATA + " = ?";
		String[] whereArgs = { path };
		ContentValues values = new ContentValues();
		values.put(PlayerDB$Media.COL_POSITION, position);
		context.getContentResolver().update(PlayerDB$Media.CONTENT_URI, values, where,
				whereArgs);
	}

	/**
	 * Update stream video, if video not exist, then insert it. Return 1 if
	 * inserted, 2 if updated.
	 */
	public static int updateStreamVideo(final Context context,
			final PlayerDB$StreamVideo video) {
		int operation = 1;
		ContentValues values = new ContentValues();
		values.put(PlayerDB$StreamVideo.COL_TITLE, video.getTitle());
		values.put(PlayerDB$StreamVideo.COL_URL, video.getUrl());
		values.put(PlayerDB$StreamVideo.COL_DATE_TOKEN, video.getDateToken());
		values.put(PlayerDB$StreamVideo.COL_POSITION, video.getPosition());

		String where = PlayerDB$StreamVideo.COL_ID + " = ?";
		// An id with no row, such as 0 for a new video, updates nothing and falls through to the
		// insert branch.
		String[] whereArgs = { "" + video.getId() };

		int count = context.getContentResolver().update(
				PlayerDB$StreamVideo.CONTENT_URI, values, where, whereArgs);

		if (count > 0) {
			operation = 2;
		} else {
			// no row updated: insert it and take the new row id
			Uri uri = context.getContentResolver().insert(
					PlayerDB$StreamVideo.CONTENT_URI, values);
			// 0L is the fallback argument for when the last path segment is not a number.
			video.setId(NumberUtils.parseLong(uri.getLastPathSegment(), 0L));
		}
		return operation;
	}

	/**
	 * Update title of stream video at the specified url. Return true if any
	 * rows updated.
	 */
	public static boolean updateStreamVideoTitle(final Context context,
			final String url, final String title) {
		ContentValues values = new ContentValues();
		values.put(PlayerDB$StreamVideo.COL_TITLE, title);

		// Every row with this url is renamed, not just one.
		String where = PlayerDB$StreamVideo.COL_URL + " = ?";
		String[] whereArgs = { url };

		int count = context.getContentResolver().update(
				PlayerDB$StreamVideo.CONTENT_URI, values, where, whereArgs);

		return count > 0;
	}
}
