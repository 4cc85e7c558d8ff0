/*
 * Toggles a video's favorite state off the UI thread and reports the new state to a Handler.
 * execute must get, in order, a Context, a Handler and an IFavoritable. switchFavorite runs in the
 * background, toggles through FavoriteDB and updates FavoriteCache. onPostExecute then sends the
 * FavoriteResult as an R.id.message_favorite_result message, unless the task was cancelled or the
 * handler is null.
 */
package com.brimeno.zzplayer.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.portal.client.model.vo.IFavoritable;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.vo.FavoriteResult;

import java.lang.ref.SoftReference;

public class SwitchFavoriteTask extends CompatAsyncTask {

	private Handler handler;

	@Override
	protected Object doInBackground(Object[] params) {
		return switchFavorite(params);
	}

	protected void postResult(FavoriteResult result) {
		if (isCancelled()) {
			return;
		} else if (handler == null) {
			return;
		} else {
			final Message msg = handler.obtainMessage(
					R.id.message_favorite_result, result);
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		postResult((FavoriteResult) result);
	}

	protected FavoriteResult switchFavorite(Object... params) {
		final Context app = (Context) params[0];
		// The handler is stored here, in the background, and read later by postResult; if it is
		// null, no message is sent.
		handler = (Handler) params[1];
		final IFavoritable video = (IFavoritable) params[2];
		final FavoriteResult result = new FavoriteResult();
		result.videoId = video.getUid();
		// The return value of FavoriteDB.switchFavorite is taken as the state after the toggle.
		result.isFavorite = FavoriteDB.switchFavorite(app, video);
		// Stores the new state by URL (as FavoriteDB keys favorites) so later lookups see the
		// toggle without reading FavoriteDB.
		FavoriteCache.sCache.put(video.getUrl(), new SoftReference(
				result.isFavorite));
		return result;
	}
}
