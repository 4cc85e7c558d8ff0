/*
 * Shows the user's favorite videos in a list, filtered by a type ("all", "local" or "online") and
 * an optional search text, and plays the tapped item. Each refresh hides the list, shows the
 * progress view and starts a QueryFavoriteTask on a shared pool. The task reads favoriteType and
 * query from the fragment, loads matching rows from FavoriteDB and posts them to resultHandler as
 * a msg_favorite_changed message, which brings the list back or shows the empty view. The filter
 * menu items and the search view both go through performSearch, which records non-empty text as a
 * recent query and then refreshes.
 */
package com.brimeno.zzplayer.view;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzplayer.MainApplication;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.core.FavoriteItemAdapter;
import com.brimeno.zzplayer.data.FavoriteDB;
import com.brimeno.zzplayer.data.Suggestions;
import com.brimeno.zzplayer.vo.FavoriteVideo;

import java.util.ArrayList;

public class FavoriteFragment extends BaseFragment {
	private ViewGroup progressContainer;
	private ListView listView;
	private TextView emptyView;
	private TextView headerText;
	private FavoriteItemAdapter adapter;
	private QueryFavoriteTask queryTask;
	/**
	 * Current search text; when it is non-empty the query task ignores favoriteType.
	 */
	String query;
	/**
	 * One of "all", "local" or "online"; set by the filter menu items and read back from the saved
	 * state bundle.
	 */
	String favoriteType="all";

	MenuItem searchItem;
	private MenuItem filterItem;
	SimpleCursorAdapter suggestionAdapter;

	/**
	 * A Handler built with no Looper binds to the thread that creates the fragment, so query
	 * results and the view changes they cause run on that thread.
	 */
	Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			handleFragmentMessage(msg);
		}
	};

	/**
	 * The player gets the whole current array plus the tapped index, not just one video.
	 */
	protected void playVideo(int position) {
		FavoriteVideo[] videos = adapter.getVideos();
		MainApplication.getApplication().getPlayer()
				.play(getActivity(), videos, position);
	}

	@Override
	protected void handleFragmentMessage(Message msg) {
		switch (msg.what) {
		case R.id.msg_favorite_changed:
			if (progressContainer != null) {
				progressContainer.setVisibility(View.GONE);
			}
			listView.setVisibility(View.VISIBLE);
			ArrayList<FavoriteVideo> favorites = (ArrayList<FavoriteVideo>) msg.obj;
			// A null or empty result only shows the empty view; the adapter is already empty
			// because performRefresh cleared it before the query started.
			if (favorites == null || favorites.size() < 1) {
				if (emptyView != null) {
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				if (adapter != null) {
					adapter.updateData(favorites);
				}
			}
			break;

		}
	}

	protected void performSearch(String newText) {
		if (!isAdded()) {
			return;
		}
		query = newText;
		// Empty text, as sent by the filter items, skips the header and the saved suggestion but
		// still refreshes, so clearing the query makes the task filter by favoriteType again.
		if (!TextUtils.isEmpty(query)) {
			String title = getString(R.string.search_title, query);
			headerText.setText(title);
			headerText.setVisibility(View.VISIBLE);
			// Stores the text in the recent-query store of the provider with this authority, so it
			// can come back as a suggestion later.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					getActivity(), "com.brimeno.zzplayer.providers.FavoriteSuggestionProvider",
					1);
			suggestions.saveRecentQuery(query, null);
		}
		performRefresh();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Missing values fall back to the same defaults as a fresh fragment: type "all" and an
		// empty query.
		if (savedInstanceState != null) {
			favoriteType = savedInstanceState.getString("EXTRA_FAVORITE_TYPE");
			if(favoriteType==null){
				favoriteType="all";
			}
			query = savedInstanceState.getString("EXTRA_QUERY");
			if (query == null) {
				query = "";
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favorite_fragment, menu);
		searchItem = menu.findItem(R.id.menu_search);
		filterItem=menu.findItem(R.id.menu_filter);
		// The filter title follows favoriteType here so a restored type shows correctly once the
		// menu is rebuilt.
		if("local".equals(favoriteType)){
			filterItem.setTitle(R.string.menu_local);
		}else if("online".equals(favoriteType)){
			filterItem.setTitle(R.string.menu_favorite);
		}else{
			filterItem.setTitle(R.string.menu_filter);
		}
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = searchManager
				.getSearchableInfo(getActivity().getComponentName());
		searchView.setSearchableInfo(searchableInfo);
		searchView.setQueryHint(getString(R.string.menu_search_hint));
		searchView.setSubmitButtonEnabled(true);
		// The adapter starts with no cursor; onQueryTextChange supplies one for each change of the
		// typed text.
		suggestionAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.suggestion_item, null, new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 }, new int[]{android.R.id.text1},0);
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				Cursor c = (Cursor) suggestionAdapter.getItem(position);
				// the third cursor column holds the text, as on click
				String suggestion = c.getString(2);
				// Collapsing first closes the search view before the list reloads.
				MenuItemCompat.collapseActionView(searchItem);
				performSearch(suggestion);
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Cursor c = (Cursor) suggestionAdapter.getItem(position);
				// click reads the third cursor column
				String suggestion = c.getString(2);
				MenuItemCompat.collapseActionView(searchItem);
				performSearch(suggestion);
				return true;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				Cursor cursor = Suggestions.getRecentFavoriteSuggest(getActivity(), newText);
				if (cursor != null) {
					// changeCursor closes the previous cursor; a null cursor leaves the old
					// suggestions in place.
					suggestionAdapter.changeCursor(cursor);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				MenuItemCompat.collapseActionView(searchItem);
				performSearch(query);
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.favorite_fragment, container,
				false);
		headerText = (TextView) root.findViewById(android.R.id.title);
		progressContainer = (ViewGroup) root.findViewById(android.R.id.progress);
		listView = (ListView) root.findViewById(android.R.id.list);
		emptyView = (TextView) root.findViewById(R.id.empty_view);
		adapter = new FavoriteItemAdapter(getActivity(), listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				playVideo(position);
			}
		});
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performRefresh();
			}
		});
		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Each filter item hides the search header and calls performSearch with empty text, which
		// drops any active query so the new type takes effect.
		case R.id.menu_filter_all:
			favoriteType="all";
			filterItem.setTitle(R.string.menu_filter);
			headerText.setVisibility(View.GONE);
			performSearch("");
			return true;
		case R.id.menu_filter_local:
			favoriteType="local";
			filterItem.setTitle(R.string.menu_local);
			headerText.setVisibility(View.GONE);
			performSearch("");
			return true;
		case R.id.menu_filter_online:
			favoriteType="online";
			filterItem.setTitle(R.string.menu_favorite);
			headerText.setVisibility(View.GONE);			
			performSearch("");
			return true;
		case R.id.menu_search:
			onSearchRequested();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSearchRequested() {
		if (searchItem != null) {
			MenuItemCompat.expandActionView(searchItem);
			// The search view is expanded in place, so the base class's search handling is not
			// called.
			return false;
		} else {
			return super.onSearchRequested();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The list reloads each time the fragment starts, so changes made elsewhere show up on
		// return.
		performRefresh();
	}

	@Override
	public void performRefresh() {
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		progressContainer.setVisibility(View.VISIBLE);
		// Old rows are dropped at once so a stale list never shows while the new query runs.
		adapter.updateData(new ArrayList<FavoriteVideo>());
		// Cancelling the running task keeps its late result from being posted, because sendResult
		// checks isCancelled; only the newest task delivers.
		if (queryTask != null && !queryTask.isCancelled()) {
			queryTask.cancel(true);
		}
		queryTask = new QueryFavoriteTask(this);
		queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
	}

	static class QueryFavoriteTask extends CompatAsyncTask<Void, Void,
	ArrayList<FavoriteVideo>> {
		/**
		 * The fragment's fields are read when the query runs, not when the task is created.
		 */
		final FavoriteFragment fragment;

		QueryFavoriteTask(FavoriteFragment fragment) {
			this.fragment = fragment;
		}

		protected ArrayList<FavoriteVideo> queryFavorites(Void... ignore) {
			// a text search always looks through all favorite types
			String type=fragment.favoriteType;
			// For example, type "local" with query "cat" queries FavoriteDB with type "all" and
			// query "cat".
			if(!TextUtils.isEmpty(fragment.query)){
				type="all";
			}
			ArrayList<FavoriteVideo> favorites = FavoriteDB.selectFavorite(
					fragment.getActivity(), type, fragment.query);
			return favorites;
		}

		@Override
		protected void onPostExecute(ArrayList<FavoriteVideo> result) {
			sendResult(result);
		}

		protected void sendResult(ArrayList<FavoriteVideo> result) {
			// A task replaced by a later performRefresh returns here without posting, so it cannot
			// overwrite the newer results.
			if (isCancelled()) {
				return;
			}
			Message msg = fragment.resultHandler.obtainMessage(
					R.id.msg_favorite_changed, result);
			fragment.resultHandler.sendMessage(msg);
		}

		@Override
		protected ArrayList<FavoriteVideo> doInBackground(Void... params) {
			return queryFavorites(params);
		}
	}
}
