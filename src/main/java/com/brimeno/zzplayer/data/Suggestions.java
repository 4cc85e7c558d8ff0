/*
 * Builds search-suggestion cursors from three sources. Recent library and favorite suggestions
 * come straight from content providers. Remote suggestions come from YtbSearchSuggestions.suggest
 * and are cached per query in resultCache. A cache hit returns a filled cursor at once. A miss
 * returns null, fetches on a new thread, and later hands the cursor to the callback through a
 * Handler on the calling thread.
 */
package com.brimeno.zzplayer.data;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.brimeno.zzplayer.providers.FavoriteSuggestionProvider;
import com.brimeno.zzplayer.providers.HistorySuggestionProvider;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Suggestions {

	private Suggestions() {
	}

	public static interface SuggestCallback {
		public void onSuggestion(final Cursor result);
	}

	private static final String[] columns = { BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1 };

	/**
	 * Keyed by query text. Values are soft references to String[], so the GC may clear them and
	 * that query is then fetched again. Entries are written from the worker threads, so the map is
	 * synchronized.
	 */
	static final Map resultCache = Collections.synchronizedMap(new HashMap());

	public static Cursor getRecentLibrarySuggest(final Context context,
			final String query) {
		// A null or empty query gives null without querying. Otherwise the text is the only
		// selection argument, with null projection, selection and sort order, so the provider
		// decides how to match it.
		return TextUtils.isEmpty(query) ? null : context
				.getContentResolver().query(HistorySuggestionProvider.URI, null,
						null, new String[] { query }, null);
	}

	public static Cursor getRecentFavoriteSuggest(final Context context,
			final String query) {
		return TextUtils.isEmpty(query) ? null : context
				.getContentResolver().query(FavoriteSuggestionProvider.URI,
						null, null, new String[] { query }, null);
	}

	public static Cursor getYtbSuggest(final Activity context,
			final String query, final SuggestCallback callback) {
		if (TextUtils.isEmpty(query)) {
			return null;
		}
		final MatrixCursor rows = new MatrixCursor(columns);
		// Ties the cursor's lifecycle to the activity. This holds whether it is returned now or
		// delivered later.
		context.startManagingCursor(rows);
		SoftReference reference = (SoftReference) resultCache.get(query);
		if (reference != null) {
			final String[] results = (String[]) reference.get();
			if (results != null) {
				// Row ids start at 1, so {"a","b"} becomes rows (1,"a") and (2,"b").
				int i = 1;
				for (final String item : results) {
					rows.addRow(new Object[] { i++, item });
				}
				return rows;
			}
		}
		// The Handler binds to the calling thread's Looper, so the callback runs on that thread,
		// which must have a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.onSuggestion((Cursor) msg.obj);
			}
		};
		new Thread() {
			@Override
			public void run() {
				String[] strings = null;
				// Any exception leaves strings null, and then nothing is cached and the callback
				// is never called.
				try {
					strings = YtbSearchSuggestions.suggest(query);
				} catch (Exception err) {
					// ignore
				}
				if (strings != null) {
					// An empty result is cached too, and is delivered as an empty cursor.
					resultCache.put(query, new SoftReference(strings));
					int i = 1;
					for (final String item : strings) {
						rows.addRow(new Object[] { i++, item });
					}
					final Message msg = handler.obtainMessage(0, rows);
					handler.sendMessage(msg);
				}
			}
		}.start();
		// On a miss the caller gets the result only through the callback.
		return null;
	}
}
