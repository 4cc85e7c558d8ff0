/*
 * Shows a paged list of YouTube videos: with an empty query it loads the most-viewed standard feed
 * for the chosen time window, otherwise it loads search results for the query. performRefresh
 * resets paging and the views, then searchVideos bumps pageIndex and starts a background task that
 * reads the fragment's query, popularType and pageIndex to build the request. The task's result
 * comes back as a feeds_loaded message to resultHandler, which appends the items and decides
 * between the list and the empty text. The options menu's search view offers suggestions and
 * submits queries through setQuery, and popularType and query are kept across recreation in the
 * saved state.
 */
package com.brimeno.zzplayer.view;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.connect.NetworkUtils;
import com.brimeno.core.client.module.vo.PagenateInfo;
import com.brimeno.portal.client.model.vo.Movie;
import com.brimeno.portal.client.model.vo.MovieItems;
import com.brimeno.portal.client.model.vo.YoutubeFeedParams;
import com.brimeno.zzplayer.MainApplication;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.core.YtbSearchItemAdapter;
import com.brimeno.zzplayer.data.Suggestions;
import com.brimeno.zzplayer.vo.SearchResult;
import com.brimeno.zzplayer.ytb.feeds.YouTubeFeedsBO;

import java.util.ArrayList;

import org.json.JSONException;

public class YtbFragment extends BaseFragment {

	/**
	 * One of "today", "this_week", "this_month" or "all_time"; it is sent as the time filter only
	 * when the query is empty.
	 */
	String popularType = "today";
	/**
	 * An empty query selects the popular feed instead of a search.
	 */
	String query = ""; 
	MenuItem searchMenuItem; 
    private MenuItem timeMenuItem;
    private TextView queryLabel;
	private TextView emptyText;
	private ViewGroup loadingView;
    private DropDownListView listView; 
    private YtbSearchItemAdapter adapter;
    private TextView countText;
    private SearchVideosTask searchTask;
    /**
     * Set to 0 by performRefresh and raised before each fetch, so the first request after a
     * refresh asks for page 1.
     */
    int pageIndex = 0;
    SimpleCursorAdapter suggestionAdapter;

    /**
     * Built with the default constructor, so it runs on the looper of the thread that creates the
     * fragment; both the offline path and the task deliver results here.
     */
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            handleFragmentMessage(msg);
        }
    };
    
    /**
     * The whole movie array goes to the player together with the clicked index.
     */
    protected void playMovie(int position) {
    	Movie[] movies = adapter.getMovies();
    	MainApplication.getApplication().getPlayer().play(getActivity(), movies, position);
	}

	@Override
	protected void handleFragmentMessage(Message msg) {
    	switch (msg.what) {
    	case R.id.feeds_count_update:
    		if (countText != null) {
                countText.setText(msg.arg1+"");
    		}
    		break;
    	case R.id.feeds_loaded:{
    		SearchResult result = (SearchResult) msg.obj;
    		// Ignores a missing result and results that arrive before the views exist.
    		if (result == null || adapter == null || listView == null) {
    			break;
    		}
    		loadingView.setVisibility(View.GONE);
    		// Appends rather than replaces; performRefresh clears the adapter before a new first
    		// page.
    		adapter.appendData(result.items.getItems());
    		// A full page of 10 means more may follow; a short page, say 7 items, marks the end.
    		listView.setHasMore(result.items.getItems().size() >= 10);
    		listView.onBottomComplete();
    		// Only an empty list overall shows the empty text, and the result's own error wins
    		// over the generic no-results text.
    		if (adapter.getCount() < 1) {
	    		if (TextUtils.isEmpty(result.error)){
					emptyText.setText(getString(R.string.no_results));
				} else {
					emptyText.setText(result.error);
				}
	    		emptyText.setVisibility(View.VISIBLE);
    		} else {
    			if (listView.getVisibility() != View.VISIBLE) {
    				listView.setVisibility(View.VISIBLE);
    			}
    		}
    		break;
    	}
    	}
	}
    
	protected void setQuery(String query) {
		// getString needs the fragment attached, so detached calls do nothing.
		if (!isAdded()) {
			return;
		}
		this.query = query;
		// The label is only shown here; the time menu items hide it when they clear the query.
		if (!TextUtils.isEmpty(this.query)) {
			String label = getString(R.string.label_search_query_title,this.query);
			queryLabel.setText(label);
			queryLabel.setVisibility(View.VISIBLE);
		}
		performRefresh();
	}
	
	protected void retrySearch() {
		searchVideos();
	}
	
	/**
	 * Offline, a result with an error and no items goes through the same handler, so the offline
	 * text appears without starting a task or changing pageIndex.
	 */
	protected void searchVideos() {
		if (!NetworkUtils.isNetworkAvailable(this.getActivity())) {
			SearchResult res = new SearchResult();
			res.error = getString(R.string.msg_offline);
			res.items = new MovieItems();
			Message msg = resultHandler.obtainMessage(R.id.feeds_loaded, res);
			resultHandler.sendMessage(msg);
			return;
		}
		
		// The adapter and empty text exist only after onCreateView.
		if (adapter == null || emptyText == null) {
			return;
		}
		// Cancelling the previous task makes its deliverResult drop its result, so a stale page is
		// not appended.
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
		}
		// The task reads pageIndex when it runs, so the increment must come before it is started.
		this.pageIndex++;
		searchTask = new SearchVideosTask(this);
	        
		searchTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Missing keys fall back to the same defaults as the field initialisers.
		if (savedInstanceState != null) {
			this.popularType = savedInstanceState.getString("EXTRA_POPULAR_TYPE");
			if (this.popularType == null) {
				this.popularType = "today";
			}
			this.query = savedInstanceState.getString("EXTRA_QUERY");
			if (this.query == null) {
				this.query = "";
			}
		}
		// This starts the first load, through setQuery and performRefresh.
		if (isAdded()) {
			setQuery(query);
		}
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_videos, menu);
        this.timeMenuItem = menu.findItem(R.id.menu_time);
        this.searchMenuItem = menu.findItem(R.id.menu_search);                
        // Any unrecognised window value shows the all-time title.
        if ("today".equals(popularType)) {
        	this.timeMenuItem.setTitle(R.string.menu_time_today);
        }  else if ("this_week".equals(popularType)) {
        	this.timeMenuItem.setTitle(R.string.menu_time_this_week);
        } else if("this_month".equals(popularType)){
        	this.timeMenuItem.setTitle(R.string.menu_time_this_month);
        } else {
        	this.timeMenuItem.setTitle(R.string.menu_time_all_time);
        }
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.hint_search_youtube));
        searchView.setSubmitButtonEnabled(true);
        suggestionAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.sug_item_layout,
				null, 
				new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1},
				new int[]{android.R.id.text1}, 0);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
        	@Override
			public boolean onSuggestionSelect(int position) {
				// The suggestion text is read from cursor column 1, so the cursors given by
				// Suggestions must put the text there.
				Cursor c = (Cursor) suggestionAdapter.getItem(position);
				String text = c.getString(1);
				MenuItemCompat.collapseActionView(searchMenuItem);
				setQuery(text);
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Cursor c = (Cursor) suggestionAdapter.getItem(position);
				String text = c.getString(1);
				MenuItemCompat.collapseActionView(searchMenuItem);
				setQuery(text);
				return true;
			}
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Suggestions may hand back a cursor at once, or later through the callback;
				// either one is swapped into the adapter.
				Cursor c = Suggestions.getYtbSuggest(getActivity(), newText, new Suggestions.SuggestCallback(){
					@Override
					public void onSuggestion(Cursor c) {
						suggestionAdapter.swapCursor(c);						
					}
					
				});
				if (c != null) {
					suggestionAdapter.swapCursor(c);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				MenuItemCompat.collapseActionView(searchMenuItem);
				setQuery(query);
				return true;
			}
        	
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.most_popular_grid_fragment, container, false);
        this.queryLabel = (TextView) rootView.findViewById(android.R.id.title);
        this.emptyText = (TextView) rootView.findViewById(R.id.bg_download);
        this.loadingView = (ViewGroup) rootView.findViewById(android.R.id.progress);

        listView = (DropDownListView) rootView.findViewById(android.R.id.list);
        adapter = new YtbSearchItemAdapter(getActivity(), listView);
        listView.setAdapter(adapter);
        // Reaching the bottom loads the next page without clearing what is already shown.
        listView.setOnBottomListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				retrySearch();
			}
        	
        });        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				playMovie(position); 
			}
        	
        });
        // Tapping the empty or error text restarts from the first page.
        emptyText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performRefresh();
			}
		});
        return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_time_all_time:
            // Each time window clears the query so the popular feed is reloaded for that window.
            this.popularType = "all_time";
            this.timeMenuItem.setTitle(R.string.menu_time_all_time);
            this.queryLabel.setVisibility(View.GONE);
            setQuery("");
            break;
        case R.id.menu_time_this_month:
            this.popularType = "this_month";
            this.timeMenuItem.setTitle(R.string.menu_time_this_month);
            this.queryLabel.setVisibility(View.GONE);
            setQuery("");
            break;
        case R.id.menu_time_this_week:
            this.popularType = "this_week";
            this.timeMenuItem.setTitle(R.string.menu_time_this_week);
            this.queryLabel.setVisibility(View.GONE);
            setQuery("");
            break;
        case R.id.menu_time_today:
            this.popularType = "today";
            this.timeMenuItem.setTitle(R.string.menu_time_today);
            this.queryLabel.setVisibility(View.GONE);
            setQuery("");
            break;
        case R.id.menu_search:        	
        	// Returns false when it expanded the menu's search view, and the base result
        	// otherwise.
        	onSearchRequested();
        	break;
        default:
        	handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
	}

	@Override
	public void performRefresh() {
		// Order: reset paging, clear items, hide list and empty text, show the spinner, then
		// fetch; the spinner is hidden again when feeds_loaded arrives.
		pageIndex = 0;
		adapter.updateData(new ArrayList<>());
		emptyText.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
        searchVideos();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onActivityCreated.
		outState.putString("EXTRA_POPULAR_TYPE", this.popularType);
		outState.putString("EXTRA_QUERY", this.query);
	}
	

	
	@Override
	public boolean onSearchRequested() {
		boolean handled = true;
		if (searchMenuItem != null) {
			MenuItemCompat.expandActionView(searchMenuItem);
			handled = false;
		} else {
			handled = super.onSearchRequested();
		}
		return handled;
	}

	/**
	 * Runs one page request off the main thread and posts the outcome to the fragment's handler
	 * unless it was cancelled.
	 */
	class SearchVideosTask extends CompatAsyncTask {
        
		final YtbFragment fragment;
		SearchVideosTask(YtbFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchFeeds(params);
		}

		protected SearchResult fetchFeeds(Object... params) {
			
			YoutubeFeedParams feedParams = new YoutubeFeedParams();
			feedParams.setCategory("");
			// The page size of 10 matches the threshold used for setHasMore.
			feedParams.setPageInfo(new PagenateInfo(fragment.pageIndex,10));
			feedParams.setQuery(fragment.query);
			MovieItems list = null;
			try {
				// For example, query "" with popularType "this_week" asks for most_viewed for that
				// week, while query "cats" runs a search and sets no time.
				if (TextUtils.isEmpty(fragment.query)) {
					feedParams.setTime(fragment.popularType);
					feedParams.setFeedId("most_viewed");
					list = YouTubeFeedsBO.getStandardFeeds(feedParams);
				} else {
					list = YouTubeFeedsBO.searchVideoFeeds(feedParams);
				}
			} catch (JSONException e) {
				// a failed request leaves the list null and is reported below
			}
			SearchResult res = new SearchResult();
			// A null list, from a JSONException or from the feed call, becomes an empty list with
			// the offline message; if the fragment is detached, getString cannot be used, so the
			// task cancels itself and returns a bare result that deliverResult then drops.
			if (list == null) {
				if (!fragment.isAdded()) {
					cancel(true);
					return res;
				}
				res.error = fragment.getString(R.string.msg_offline);
				list = new MovieItems();
			}	
			res.items = list;
			return res;		
			
		}

		protected void deliverResult(SearchResult result) {
			// Results from a task that was superseded or cancelled are discarded here.
			if (fragment.resultHandler != null && !isCancelled()) {
	            Message msg = fragment.resultHandler.obtainMessage(R.id.feeds_loaded, result);
	            fragment.resultHandler.sendMessage(msg);
			}			
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((SearchResult) result);
		}
	}
}
