/*
 * Wraps two content providers behind static methods: one holds local video files in the full-text
 * media table, the other holds stream videos. Each method builds a selection, calls the
 * ContentResolver, and maps cursor rows into Media or StreamVideo objects. toMedia and
 * toOnLineVideo read columns by position, so every query that feeds them must ask for columns in
 * exactly their order. Writes that start from a path (updateMedia, makeFileInvalid,
 * updatePlayPosition, removeMedia) match rows on the data column, while deletes that follow a read
 * match on rowid. makeFileInvalid and makeFolderInvalid set is_valid to 0, updateMedia sets it
 * back to 1, and deleteInvalidFile and deleteInvalidInFolder remove rows still at 0.
 */
package com.brimeno.zzplayer.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brimeno.android.data.Sequence;
import com.brimeno.android.utils.NumberUtils;
import com.brimeno.android.vo.IVideo;
import com.brimeno.portal.client.model.vo.IFavoritable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Video files database helper. This is used to query video files: folders,
 * lists of files in a folder, etc.
 */
public class PlayerDB {

	/**
	 * A null where clause updates every row, so every local and stream video loses its resume
	 * position.
	 */
	public static void clearPlayHistory(Context context) {
		ContentValues values = new ContentValues();
		values.put(Media.COL_POSITION, 0);
		context.getContentResolver().update(Media.CONTENT_URI, values,
				null, null);

		// Each provider gets its own ContentValues built from its own column constant, although
		// both constants are "position".
		ContentValues values2 = new ContentValues();
		values2.put(StreamVideo.COL_POSITION, 0);
		context.getContentResolver().update(
				StreamVideo.CONTENT_URI, values2, null, null);

	}

	/**
	 * Delete specified invalid file.
	 */
	public static final Media deleteInvalidFile(final Context context,
			final String path) {
		// Literal column names here match COL_IS_VALID and COL_DATA; only rows already flagged
		// invalid by makeFileInvalid can match.
		String selection = "is_valid = 0 and data = ?";
		String[] selectionArgs = { path };
		// Order must stay exactly as toMedia reads it by index, from rowid at 0 to data at 12.
		String[] columns = { Media.COL_ID, Media.COL_FOLDER,
				Media.COL_FOLDER_NAME, Media.COL_TITLE, Media.COL_THUMB_ID,
				Media.COL_DURATION, Media.COL_POSITION, Media.COL_FILE_SIZE,
				Media.COL_WIDTH, Media.COL_HEIGHT, Media.COL_MIME_TYPE,
				Media.COL_DATE_TOKEN, Media.COL_DATA };
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Media.CONTENT_URI, columns,
					selection, selectionArgs, null);
			// A null cursor means nothing could be read, so nothing is deleted and null is
			// returned.
			if (c == null) {
				return null;
			}
			// Only the first match is read and removed by its rowid; any further invalid rows with
			// the same path stay in the table.
			if (c.moveToFirst()) {
				Media media = toMedia(c);
				String _id = "" + media.getId();
				String where = Media.COL_ID + " = ?";
				String[] whereArgs = { _id };
				context.getContentResolver().delete(Media.CONTENT_URI, where,
						whereArgs);
				// The caller gets the deleted row's values, for example its thumb id, after the
				// row is gone.
				return media;
			} else {
				return null;
			}
		} finally {
			// Closing in finally releases the cursor even if the delete throws.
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
		String where = Media.COL_IS_VALID + " = 0 and " + Media.COL_FOLDER
				+ " match ?";
		// For folder /sdcard/Movies the argument is the quoted phrase /sdcard/Movies*, and the
		// is_valid = 0 condition limits the delete to flagged rows.
		String[] whereArgs = { "\"" + folder + "*\"" };
		context.getContentResolver().delete(Media.CONTENT_URI, where, whereArgs);
	}

	/**
	 * Deletes the file on disk first, then the system MediaStore entry (matched by path) and this
	 * app's row (matched by rowid). If the file exists and cannot be deleted, no database row is
	 * touched. The same media object is returned in every case, so the return value does not show
	 * whether anything was removed.
	 */
	public static Media deleteMedia(Context context, Media media) {
		String _id = "" + media.getId();
		String where = Media.COL_ID + " = ?";
		String[] whereArgs = { _id };
		ContentResolver contentResolver = context.getContentResolver();
		File targerFile = new File(media.getData());
		// Short-circuit: a missing file skips delete() and still clears both database entries.
		if ((targerFile.exists() == false) || targerFile.delete()) {
			contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media.DATA + " = ?", new String[] { media.getData() });
			context.getContentResolver().delete(Media.CONTENT_URI, where,
					whereArgs);
		}
		return media;
	}

	/**
	 * Delete stream video in database. Return true if rows deleted.
	 */
	public static boolean deleteStreamVideo(final Context context, long id) {
		String where = StreamVideo.COL_ID + " = ?";
		// rowid is passed as text, for example id 42 becomes "42".
		String[] whereArgs = { "" + id };
		int count = context.getContentResolver().delete(
				StreamVideo.CONTENT_URI, where, whereArgs);
		return count > 0;
	}

	/**
	 * Get all folders of video files contained. Return a list of maps. Each map
	 * has a "folder", "name" and "count" key. The key "folder" is the folder
	 * path, "name" is the folder name and "count" is video files count in the
	 * folder.
	 */
	public static ArrayList getFolders(final Context context) {
		// Raw map from folder path to a FolderCountWrapper. For rows /a, /a, /b the map ends as /a
		// with count 2 and /b with count 1.
		Map folderMap = new HashMap();
		Cursor c = null;
		try {
			String[] columns = { Media.COL_FOLDER, Media.COL_FOLDER_NAME };
			// Sorted by folder, but the HashMap below does not keep that order.
			c = context.getContentResolver().query(Media.CONTENT_URI, columns,
					null, null, Media.COL_FOLDER);
			if (c == null) {
				// A null cursor yields an empty list rather than null.
				return new ArrayList(0);
			}
			while (c.moveToNext()) {
				String folder = c.getString(0);
				String folderName = c.getString(1);

				FolderCountWrapper wrapper = (FolderCountWrapper) folderMap
						.get(folder);
				if (wrapper == null) {
					// The first row seen for a folder starts the count at 1 and fixes the display
					// name; later rows only raise the count.
					folderMap.put(folder, new FolderCountWrapper(folderName, 1));
				} else {
					wrapper.count++;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Sized to the number of distinct folders; entries come out in HashMap iteration order,
		// not sorted.
		ArrayList result = new ArrayList(folderMap.size());
		Iterator entries = folderMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			Map map = new HashMap();
			map.put("folder", entry.getKey());
			map.put("name",
					((FolderCountWrapper) entry.getValue()).folderName);
			// The count is stored as a boxed Integer under the key "count".
			map.put("count",
					((FolderCountWrapper) entry.getValue()).count);
			result.add(map);
		}
		return result;
	}

	/**
	 * Get media files of specified folder.
	 */
	public static ArrayList getMedias(final Context context, String folder) {
		String[] columns = { Media.COL_ID, Media.COL_FOLDER,
				Media.COL_FOLDER_NAME, Media.COL_TITLE, Media.COL_THUMB_ID,
				Media.COL_DURATION, Media.COL_POSITION, Media.COL_FILE_SIZE,
				Media.COL_WIDTH, Media.COL_HEIGHT, Media.COL_MIME_TYPE,
				Media.COL_DATE_TOKEN, Media.COL_DATA };
		// Exact equality on folder, so files in subfolders are left out, unlike the phrase-prefix
		// match used by the folder invalidate and delete methods.
		String selection = Media.COL_FOLDER + " = ?";
		String[] selectionArgs = { folder };
		// Newest first; updateMedia stores the file's last-modified time as date_token.
		String sortOrder = Media.COL_DATE_TOKEN + " desc";
		ArrayList result = new ArrayList();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Media.CONTENT_URI, columns,
					selection, selectionArgs, sortOrder);
			if (c == null) {
				return result;
			}
			while (c.moveToNext()) {
				Media media = toMedia(c);
				// A row whose file is gone from disk is deleted from the provider during the scan,
				// while the cursor is still open, and is left out of the result.
				boolean isFileExist = (new File(media.getData())).exists();
				if (isFileExist == false) {
					String _id = "" + media.getId();
					String where = Media.COL_ID + " = ?";
					String[] whereArgs = { _id };
					context.getContentResolver().delete(Media.CONTENT_URI,
							where, whereArgs);
					continue;
				}
				result.add(media);
			}
			return result;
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
		// Order must match toOnLineVideo's positional reads: rowid, title, url, date_token,
		// position.
		String[] columns = { StreamVideo.COL_ID, StreamVideo.COL_TITLE,
				StreamVideo.COL_URL, StreamVideo.COL_DATE_TOKEN,
				StreamVideo.COL_POSITION };
		String sortOrder = StreamVideo.COL_DATE_TOKEN + " desc";
		ArrayList result = new ArrayList();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					StreamVideo.CONTENT_URI, columns, null, null, sortOrder);
			if (c == null) {
				return result;
			}
			while (c.moveToNext()) {
				result.add(toOnLineVideo(c));
			}
			return result;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads the 13 projected columns strictly by position, using post-increment. Inserting,
	 * removing or reordering a column in any caller's projection shifts every later field. For
	 * example, dropping thumb_id would load duration into the thumb id slot.
	 */
	protected static Media toMedia(Cursor dataSet) {
		Media data = new Media();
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
		// Flags every row with this exact path; the row stays until deleteInvalidFile removes it
		// or updateMedia for the same path sets it valid again.
		String where = Media.COL_DATA + " = ?";
		String[] whereArgs = { path };
		ContentValues values = new ContentValues();
		values.put(Media.COL_IS_VALID, 0);
		context.getContentResolver().update(Media.CONTENT_URI, values, where,
				whereArgs);
	}

	public static void makeFolderInvalid(Context context, String path) {
		// Uses the same quoted phrase-prefix match as deleteInvalidInFolder, but without an
		// is_valid condition; it flags every row whose folder tokens match, including subfolders.
		String where = Media.COL_FOLDER + " match ?";
		String[] whereArgs = { "\"" + path + "*\"" };
		ContentValues values = new ContentValues();
		values.put(Media.COL_IS_VALID, 0);
		context.getContentResolver().update(Media.CONTENT_URI, values, where,
				whereArgs);
	}

	public static ArrayList queryMedias(final Context context,
			final String title) {
		// Same 13-column order as getMedias, as toMedia requires.
		String[] columns = { Media.COL_ID, Media.COL_FOLDER,
				Media.COL_FOLDER_NAME, Media.COL_TITLE, Media.COL_THUMB_ID,
				Media.COL_DURATION, Media.COL_POSITION, Media.COL_FILE_SIZE,
				Media.COL_WIDTH, Media.COL_HEIGHT, Media.COL_MIME_TYPE,
				Media.COL_DATE_TOKEN, Media.COL_DATA };
		String selection = Media.COL_TITLE + " match ?";
		// The title goes into an FTS3 match as a phrase, so this is a token query, not a substring
		// search; a '-' in it is not read as an operator, and the trailing "*" makes the last
		// token a prefix.
		String[] selectionArgs = { "\"" + title + "*\"" };
		String sortOrder = Media.COL_DATE_TOKEN + " desc";
		ArrayList result = new ArrayList();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Media.CONTENT_URI, columns,
					selection, selectionArgs, sortOrder);
			if (c == null) {
				return result;
			}
			// Rows whose file no longer exists are pruned from the provider and skipped, as in
			// getMedias.
			while (c.moveToNext()) {
				Media media = toMedia(c);
				boolean isFileExist = (new File(media.getData())).exists();
				if (isFileExist == false) {
					String _id = "" + media.getId();
					String where = Media.COL_ID + " = ?";
					String[] whereArgs = { _id };
					context.getContentResolver().delete(Media.CONTENT_URI,
							where, whereArgs);
					continue;
				}
				result.add(media);
			}
			return result;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void removeMedia(final Context context, final String path) {
		// Deletes every row with this exact path whatever its is_valid value; the file on disk is
		// not touched.
		String where = Media.COL_DATA + " = ?";
		String[] whereArgs = { path };
		context.getContentResolver().delete(Media.CONTENT_URI, where,
				whereArgs);
	}

	/**
	 * Reads 5 columns by position, so it only fits projections in the order used by
	 * getOnlineVideos.
	 */
	public static StreamVideo toOnLineVideo(Cursor dataSet) {
		StreamVideo data = new StreamVideo();
		int i = 0;
		data.setId(dataSet.getLong((i++)));
		data.setTitle(dataSet.getString(i++));
		data.setUrl(dataSet.getString(i++));
		data.setDateToken(dataSet.getLong(i++));
		data.setPosition(dataSet.getLong(i++));
		return data;
	}

	/**
	 * Upsert keyed on file path. It tries an update first and inserts only when no row matched.
	 * date_token always comes from the file's last-modified time rather than from
	 * media.getDateToken(); for a missing file, File.lastModified returns 0. is_valid is forced to
	 * 1, which clears any earlier invalid flag.
	 */
	public static Media updateMedia(Context context, Media media) {
		ContentValues values = new ContentValues();
		values.put(Media.COL_FOLDER, media.getFolder());
		values.put(Media.COL_FOLDER_NAME, media.getFolderName());
		values.put(Media.COL_TITLE, media.getTitle());
		values.put(Media.COL_DATE_TOKEN,
				(new File(media.getData())).lastModified());
		values.put(Media.COL_DURATION, media.getDuration());
		// A negative position leaves the stored position unchanged on update. For example, -1
		// keeps a resume point, while an insert still starts at 0 below.
		if (media.getPosition() >= 0L) {
			values.put(Media.COL_POSITION, media.getPosition());
		}
		values.put(Media.COL_FILE_SIZE, media.getSize());
		values.put(Media.COL_WIDTH, media.getWidth());
		values.put(Media.COL_HEIGHT, media.getHeight());
		values.put(Media.COL_MIME_TYPE, media.getMimeType());
		values.put(Media.COL_DATA, media.getData());
		values.put(Media.COL_IS_VALID, 1);

		String where = Media.COL_DATA + " = ?";
		String[] whereArgs = { media.getData() };
		// Holding the class lock across update and insert stops two threads in this process from
		// both seeing no row for the same path and inserting it twice.
		synchronized (PlayerDB.class) {
			int count = context.getContentResolver().update(Media.CONTENT_URI,
					values, where, whereArgs);
			if (count < 1) {
				// A new row gets a random thumb id, and the media object is given the same key.
				// Updates never change thumb_id.
				media.setThumbId(Sequence.randomKey());
				values.put(Media.COL_THUMB_ID, media.getThumbId());
				values.put(Media.COL_POSITION, 0);
				context.getContentResolver()
						.insert(Media.CONTENT_URI, values);
			}
			return media;
		}
	}

	public static void updatePlayPosition(final Context context,
			final String path, final long position) {
		String where = Media.COL_DATA + " = ?";
		String[] whereArgs = { path };
		ContentValues values = new ContentValues();
		values.put(Media.COL_POSITION, position);
		context.getContentResolver().update(Media.CONTENT_URI, values, where,
				whereArgs);
	}

	/**
	 * Update stream video, if video not exist, then insert it. Return 1 if
	 * inserted, 2 if updated.
	 */
	public static int updateStreamVideo(final Context context,
			final StreamVideo video) {
		// Starts as 1 (insert) and becomes 2 only when an existing row with this rowid was
		// updated.
		int operation = 1;
		ContentValues values = new ContentValues();
		values.put(StreamVideo.COL_TITLE, video.getTitle());
		values.put(StreamVideo.COL_URL, video.getUrl());
		values.put(StreamVideo.COL_DATE_TOKEN, video.getDateToken());
		values.put(StreamVideo.COL_POSITION, video.getPosition());

		String where = StreamVideo.COL_ID + " = ?";
		String[] whereArgs = { "" + video.getId() };

		// A video whose id matches no row, for example a new one with id 0, updates nothing and
		// falls through to insert.
		int count = context.getContentResolver().update(
				StreamVideo.CONTENT_URI, values, where, whereArgs);

		if (count > 0) {
			operation = 2;
		} else {
			// no row updated: insert it and take the new row id
			Uri uri = context.getContentResolver().insert(
					StreamVideo.CONTENT_URI, values);
			// The new rowid is taken from the returned uri's last path segment, for example
			// ".../7" gives 7; a segment that does not parse gives 0.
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
		values.put(StreamVideo.COL_TITLE, title);

		// Matches by url, so every row sharing this url gets the new title.
		String where = StreamVideo.COL_URL + " = ?";
		String[] whereArgs = { url };

		int count = context.getContentResolver().update(
				StreamVideo.CONTENT_URI, values, where, whereArgs);

		return count > 0;
	}

	public static class Media implements IFavoritable, Serializable {

		// newer videos sort first
		public int compareTo(IVideo another) {
			// For example, this time 100 and the other 200 gives a positive result, so the newer
			// video sorts before this one.
			Long longThis = Long.valueOf(getTime());
			Long longOther = Long.valueOf(another.getTime());
			return longOther.compareTo(longThis);
		}

		@Override
		public int compareTo(Object another) {
			// A non-IVideo argument fails the cast with ClassCastException.
			return compareTo((IVideo) another);
		}

		public String getData() {
			return data;
		}

		public long getDateToken() {
			return dateToken;
		}

		@Override
		public long getDuration() {
			return duration;
		}

		public String getFolder() {
			return folder;
		}

		public String getFolderName() {
			return folderName;
		}

		public int getHeight() {
			return height;
		}

		public long getId() {
			return id;
		}

		public String getMimeType() {
			return mimeType;
		}

		@Override
		public long getPosition() {
			return position;
		}

		public String getResolution() {
			// Either dimension below 1 yields ""; for example 1280 and 720 yield "1280 x 720".
			if ((width < 1) || (height < 1)) {
				return "";
			}
			return width + " x " + height;
		}

		public long getSize() {
			return size;
		}

		public String getThumbId() {
			return thumbId;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#getThumbnail()
		 */
		@Override
		public String getThumbnail() {
			// Returns the random thumb key set at insert, the same value as getThumbId.
			return thumbId;
		}

		@Override
		public long getTime() {
			return dateToken;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#getTitle()
		 */
		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getType() {
			return FAVORITE_TYPE_LOCAL;
		}

		@Override
		public String getUid() {
			// The rowid as text.
			return this.id + "";
		}

		@Override
		public String getUrl() {
			return "file://" + data;
		}

		public int getWidth() {
			return width;
		}

		public void setData(String data) {
			this.data = data;
		}

		public void setDateToken(long dateToken) {
			this.dateToken = dateToken;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public void setFolder(String folder) {
			this.folder = folder;
		}

		public void setFolderName(String folderName) {
			this.folderName = folderName;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setId(long id) {
			this.id = id;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		@Override
		public void setPosition(long position) {
			this.position = position;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setThumbId(String thumbId) {
			this.thumbId = thumbId;
		}

		@Override
		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public void setUrl(String url) {
			String path;
			if (url.startsWith("file://")) {
				path = url.substring("file://".length());
			} else {
				path = url;
			}
			this.data = path;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public static final Uri CONTENT_URI = Uri.parse("content://com.brimeno.zzplayer.providers.MediaContentProvider");
		public static final String COL_DATA = "data";
		public static final String COL_DATE_TOKEN = "date_token";
		public static final String COL_DURATION = "duration";
		public static final String COL_FILE_SIZE = "file_size";
		public static final String COL_FOLDER = "folder";
		public static final String COL_FOLDER_NAME = "folder_name";
		public static final String COL_HEIGHT = "height";
		/**
		 * rowid is SQLite's implicit row key; the media table declares no id column of its own.
		 */
		public static final String COL_ID = "rowid";
		public static final String COL_IS_VALID = "is_valid";
		public static final String COL_MIME_TYPE = "mime_type";
		public static final String COL_POSITION = "position";
		public static final String COL_THUMB_ID = "thumb_id";
		public static final String COL_TITLE = "title";
		public static final String COL_WIDTH = "width";
		/**
		 * Must match the table name created in PlayerDBHelper.
		 */
		public static final String TABLE_NAME = "media";
		private long id;
		private String folder;
		private String folderName;
		private String title;
		private String thumbId;
		private long duration;
		private long position;
		private long size;
		private int width;
		private int height;
		private String mimeType;
		private long dateToken;
		private String data;
	}

	/**
	 * StreamVideo for remote videos.
	 *
	 */
	public static class StreamVideo implements IVideo, Serializable {

		// newer videos sort first
		public int compareTo(IVideo another) {
			// Same descending order by date_token as Media, so newer stream videos come first.
			Long longThis = Long.valueOf(getTime());
			Long longOther = Long.valueOf(another.getTime());
			return longOther.compareTo(longThis);
		}

		@Override
		public int compareTo(Object another) {
			return compareTo((IVideo) another);
		}

		public long getDateToken() {
			return dateToken;
		}

		public long getId() {
			return id;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#getPosition()
		 */
		@Override
		public long getPosition() {
			return position;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#getTime()
		 */
		@Override
		public long getTime() {
			return dateToken;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#getTitle()
		 */
		@Override
		public String getTitle() {
			return title;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#getUrl()
		 */
		@Override
		public String getUrl() {
			return url;
		}

		public void setDateToken(long dateToken) {
			this.dateToken = dateToken;
		}

		public void setId(long id) {
			this.id = id;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#setPosition(long)
		 */
		@Override
		public void setPosition(long position) {
			this.position = position;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#setTitle(java.lang.String)
		 */
		@Override
		public void setTitle(String title) {
			this.title = title;
		}

		/* (non-Javadoc)
		 * @see com.brimeno.android.vo.IVideo#setUrl(java.lang.String)
		 */
		@Override
		public void setUrl(String url) {
			this.url = url;
		}

		public static final Uri CONTENT_URI = Uri.parse("content://com.brimeno.zzplayer.providers.StreamVideoContentProvider");
		public static final String COL_DATE_TOKEN = "date_token";
		/**
		 * stream_video also declares no id column, so rows are addressed by the implicit rowid.
		 */
		public static final String COL_ID = "rowid";
		public static final String COL_POSITION = "position";
		public static final String COL_TITLE = "title";
		public static final String COL_URL = "url";
		public static final String TABLE_NAME = "stream_video";
		private long id;
		private String url;
		private String title;
		private long dateToken;
		private long position;
	}

	/**
	 * Per-folder tally used while getFolders scans its cursor; count is raised in place through
	 * the shared map entry.
	 */
	static class FolderCountWrapper {
		public String folderName;
		public int count;

		public FolderCountWrapper(String folderName, int count) {
			this.folderName = folderName;
			this.count = count;
		}
	}
}
