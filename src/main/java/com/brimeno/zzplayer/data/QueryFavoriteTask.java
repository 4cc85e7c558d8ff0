/*
 * Answers whether one video is a favorite off the main thread. Params must be, in order, a
 * Context, a Handler and an IFavoritable. query first looks in a soft-referenced cache keyed by
 * the video's url, otherwise asks FavoriteDB and caches the answer. onPostExecute then posts the
 * result to the Handler as msg_query_favorite.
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

public class QueryFavoriteTask extends CompatAsyncTask {

	private Handler handler;

	@Override
	protected Object doInBackground(Object[] params) {
		return query(params);
	}

	protected void sendResult(FavoriteResult result) {
		// Results from a cancelled task, or one with no handler, are dropped without a message.
		if (isCancelled() == true || handler == null) {
			return;
		}
		Message message = handler.obtainMessage(
				R.id.msg_query_favorite, result);
		handler.sendMessage(message);
	}

	/* (non-Javadoc)
	 * @see com.brimeno.android.compat.CompatAsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		sendResult((FavoriteResult) result);
	}

	protected FavoriteResult query(Object... params) {
		Context context = (Context) params[0];
		// The handler is stored during the background query so that onPostExecute can reach it
		// later.
		handler = (Handler) params[1];
		IFavoritable video = (IFavoritable) params[2];

		FavoriteResult result = new FavoriteResult();
		result.videoId = video.getUid();

		// find in cache
		SoftReference ref = (SoftReference) FavoriteCache.sCache
				.get(video.getUrl());
		// The garbage collector may clear a soft reference, giving null here, which sends the
		// lookup on to the database.
		Boolean isFavorite = ref != null ? (Boolean) ref.get() : null;
		if (isFavorite != null) {
			result.isFavorite = isFavorite;
			return result;
		}

		// query local database, put it in cache
		{
			result.isFavorite = FavoriteDB.isFavorite(context, video);
			ref = new SoftReference(result.isFavorite);
			FavoriteCache.sCache.put(video.getUrl(), ref);
		}
		return result;
	}
}
