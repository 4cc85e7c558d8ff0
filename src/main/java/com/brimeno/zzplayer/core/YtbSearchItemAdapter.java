/*
 * Feeds a ListView with Movie rows, each showing a thumbnail, a numbered title, the duration, a
 * view count and a favorite button. Rows are found again by tag: the duration label carries the
 * thumbnail URL so the image callback reaches the right row, and the favorite button carries the
 * video id so favorite results reach the right button. Each bind starts a QueryFavoriteTask and
 * each click a SwitchFavoriteTask on a shared pool, and both report back through the handler,
 * which repaints the matching button.
 */
package com.brimeno.zzplayer.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.data.AsyncOnlineImageLoader;
import com.brimeno.android.utils.NumberUtils;
import com.brimeno.portal.client.model.vo.Movie;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.conf.DeployConf;
import com.brimeno.zzplayer.data.QueryFavoriteTask;
import com.brimeno.zzplayer.data.SwitchFavoriteTask;
import com.brimeno.zzplayer.view.SearchItemControlHolder;
import com.brimeno.zzplayer.vo.FavoriteResult;

import java.util.ArrayList;
import java.util.List;

public class YtbSearchItemAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds Movie objects; appendData adds to this list, while updateData swaps in the caller's
	 * own list object.
	 */
	private List movies = new ArrayList();
	private AsyncOnlineImageLoader imageLoader;
	ListView listView;

	public YtbSearchItemAdapter(Context c, ListView listView) {
		context = c;
		this.listView = listView;

		inflater = LayoutInflater.from(context);
		imageLoader = new AsyncOnlineImageLoader(DeployConf.THUMBNAIL_WIDTH,
				DeployConf.THUMBNAIL_PERCENT);
	}

	/**
	 * A Handler built without a Looper is bound to the thread that creates the adapter, so
	 * favorite results are handled there and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			handleFavoriteMessage(msg);
		}
	};

	/**
	 * Both message kinds carry a FavoriteResult. If the row has scrolled away or been rebound to
	 * another video, no button carries that id any more, so the result is dropped.
	 */
	protected void handleFavoriteMessage(Message msg) {
		switch (msg.what) {
		case R.id.msg_query_favorite:
		case R.id.message_favorite_result:
			FavoriteResult result = (FavoriteResult) msg.obj;
			ImageButton selected = (ImageButton) listView
					.findViewWithTag(result.videoId);
			if (selected != null) {
				selected.setImageResource(result.isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
				selected.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	protected void switchFavorite(final Movie movie) {
		new SwitchFavoriteTask().executeOnExecutor(
				AsyncTaskPools.sThreadPoolExecutor, context, handler, movie);
	}

	public void appendData(List data) {
		movies.addAll(data);
		notifyDataSetChanged();
	}

	public int getCount() {
		return movies.size();
	}

	public Object getItem(int index) {
		return movies.get(index);
	}

	/**
	 * The position doubles as the id, so ids shift when the list is replaced.
	 */
	public long getItemId(int index) {
		return index;
	}

	/**
	 * Builds a typed array from the current list, so changes to the array do not reach the
	 * adapter.
	 */
	public Movie[] getMovies() {
		return (Movie[]) movies.toArray(new Movie[0]);
	}

	/**
	 * Inflates a row only when none is recycled; a recycled row reuses the holder stored in its
	 * tag.
	 */
	public View getView(final int index, View resusedView, ViewGroup parent) {
		SearchItemControlHolder holder = null;
		if (resusedView == null) {
			resusedView = inflater
					.inflate(R.layout.ytb_search_item, parent, false);
			holder = new SearchItemControlHolder();
			holder.lblTimeLength = (TextView) resusedView
					.findViewById(R.id.lblTimeLength);
			holder.lblTitle = (TextView) resusedView.findViewById(R.id.lblTitle);
			holder.lblMessage = (TextView) resusedView
					.findViewById(R.id.lblMessage);
			holder.btnFavorite = (ImageButton) resusedView
					.findViewById(R.id.btnFavorite);
			resusedView.setTag(holder);
		} else {
			holder = (SearchItemControlHolder) resusedView.getTag();
		}
		final Movie movie = (Movie) movies.get(index);
		// The tag is set before loading, so a late image for a URL this recycled row no longer
		// shows matches no view and is not drawn here.
		holder.lblTimeLength.setTag(movie.getThumbnail());
		Drawable cachedImage = imageLoader.loadDrawable(context,
				movie.getThumbnail(), new AsyncOnlineImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						TextView lbl = (TextView) listView.findViewWithTag(imageUrl);
						if (lbl != null) {
							lbl.setCompoundDrawables(null, imageDrawable, null,
									null);
						}
					}
				});
		// A cache hit comes back at once; otherwise the placeholder stops a recycled row from
		// showing its previous thumbnail until the callback fires.
		if (cachedImage != null) {
			holder.lblTimeLength.setCompoundDrawables(null, cachedImage, null,
					null);
		} else {
			Drawable empty = imageLoader.createEmptyDrawable(context);
			holder.lblTimeLength.setCompoundDrawables(null, empty, null, null);
		}

		// For index 0 and title Cats this renders a bold "1. " followed by Cats; the title itself
		// is also parsed as HTML.
		Spanned span = Html.fromHtml("<b>" + (index + 1) + ". </b>"
				+ movie.getTitle());
		holder.lblTitle.setText(span);
		holder.lblTimeLength.setText(NumberUtils.getLengthDesc(movie
				.getDuration()));
		String msg = context.getString(R.string.ytb_view_count_format,
				movie.getViewCount());
		holder.lblMessage.setText(Html.fromHtml(msg));
		holder.btnFavorite.setTag(movie.getVideoId());
		new QueryFavoriteTask().executeOnExecutor(
				AsyncTaskPools.sThreadPoolExecutor, context, handler, movie);

		// The listener is replaced on every bind, so a click always toggles the movie currently
		// shown in this row.
		holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFavorite(movie);
			}
		});

		return resusedView;
	}

	/**
	 * Unlike appendData, this discards the old rows and starts numbering from 1 again.
	 */
	public void updateData(List data) {
		movies = data;
		notifyDataSetChanged();
	}

}
