/*
 * Shows the library videos that match a search text and lets the user play or delete them. A query
 * enters through applyQuery, which can come from the fragment arguments at startup, a submitted
 * search or a clicked suggestion. applyQuery stores the query in the arguments and the
 * recent-search history, then performRefresh starts a QueryLibraryTask that reads the shared query
 * field off the main thread. The task posts its list back through resultHandler, and
 * handleFragmentMessage removes the search spinner and shows either the list or an empty message.
 * A MediaChangedBroadcastReceiver, registered only between onStart and onStop, reruns the search
 * after a media scan.
 */
package com.brimeno.zzplayer.view;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.view.ActionMode;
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

import com.brimeno.android.compat.CompatListView;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzplayer.MainActivity;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.core.VideoItemAdapter;
import com.brimeno.zzplayer.data.Suggestions;

import java.util.List;

public class LibrarySearchFragment extends BaseFragment {
    
    /**
     * QueryLibraryTask reads this field in the background, so it must be set before performRefresh
     * starts a task. onCreateView overwrites it from the "query" argument, which can leave it
     * null.
     */
    String query = "";
    private TextView emptyView;
    private SearchView searchView;
    /**
     * Starts with no cursor; onQueryTextChange swaps in a cursor of recent searches each time the
     * text changes.
     */
    SimpleCursorAdapter suggestionAdapter;
    private CompatListView listView;
    VideoItemAdapter videoAdapter;
    private MenuItem playMenuItem;
    MenuItem searchMenuItem;
    private MediaChangedBroadcastReceiver mediaChangedReceiver;
    /**
     * Holds the most recently started search, so performRefresh can cancel it and only the newest
     * task delivers results.
     */
    private QueryLibraryTask queryTask;
    
    /**
     * Created on the thread that builds the fragment, so handleFragmentMessage runs there and can
     * touch views even though the list comes from a background task.
     */
    Handler resultHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            handleFragmentMessage(msg);
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void handleFragmentMessage(Message msg) {
        int msgId = msg.what;
        switch (msgId) {
            // query finished
            case R.id.msgQueryMedias:
                // The spinner is always removed first, even when the list is null and nothing else
                // changes.
                setSearchLoading(false);
                List items = (List) msg.obj;
                // A null list, or an adapter not yet created in onCreateView, leaves the views as
                // they are.
                if (items != null && videoAdapter != null) {
                    // An empty result hides the list and shows the no-result text instead. A later
                    // non-empty result shows the list again, because performRefresh has already
                    // hidden emptyView.
                    if(items.size()<1){
                        String message = getString(R.string.msg_medium_no_search_result);
                        listView.setVisibility(View.GONE);
                        emptyView.setText(message);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else {
                        listView.setVisibility(View.VISIBLE);
                        videoAdapter.updateData(items);
                    }
                }
                break;
        }
    }
    
    protected void applyQuery(String query) {
        // This can be called from the search listeners after the fragment has detached;
        // getArguments and getString need it attached.
        if (!this.isAdded()) {
            return;
        }
        
        this.query = query;
        
        // An empty or null query is not saved or shown in the title, but the refresh below still
        // runs with it.
        if (!TextUtils.isEmpty(this.query)) {
            Bundle args = this.getArguments();
            // Writing the query into the arguments lets onCreateView restore the same search when
            // the view is rebuilt.
            args.putString("query", this.query);
            String title = getString(R.string.search_title, this.query);
            ((MainActivity)getActivity()).setDrawerTitle(title);
            
            // The authority string must match the suggestion provider declared for the app, or the
            // query is not saved to it.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                    "com.brimeno.zzplayer.providers.HistorySuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);
        }
        this.performRefresh();
    }
    
    /**
     * While loading, the progress layout replaces the search item's action view; afterwards the
     * SearchView is put back. This does nothing until onCreateOptionsMenu has set searchMenuItem.
     */
    protected void setSearchLoading(boolean isLoading){
        if(searchMenuItem == null)
            return;
        
        if(isLoading){
            MenuItemCompat.setActionView(searchMenuItem, R.layout.common_layout_progree);
        }
        else {
            // Collapses the item before the SearchView is put back, so it comes back as an icon
            // rather than an open field.
            MenuItemCompat.collapseActionView(searchMenuItem);
            MenuItemCompat.setActionView(searchMenuItem, searchView);
        }
    }
    
    @Override
    protected boolean handleBackPressed() {
        FragmentManager fm = getFragmentManager();
        // Back is consumed only when there is an entry to pop; otherwise false lets the caller
        // handle it.
        if (fm != null && fm.getBackStackEntryCount() > 0) {  
            fm.popBackStack();  
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
            case R.id.aciton_media_play:
                // Only the first checked position is played. With nothing checked, the click is
                // reported as unhandled and the mode stays open.
                final Integer[] positions = listView.getCompatCheckedItemPositions();
                if(positions.length<1){
                    handled = false;
                    break;
                }
                videoAdapter.playItem(positions[0]);
                mode.finish();
                handled = true;
                break;
            case R.id.aciton_media_del:
                final Integer[] deletePositions = listView.getCompatCheckedItemPositions();
                if(deletePositions.length<1){
                    handled = false;
                    break;
                }
                // The action mode is handed to the adapter instead of being finished here, so the
                // adapter decides when the selection ends.
                videoAdapter.deleteItems(mode, deletePositions);
                handled = true;
                break;
            default:
            	handled = super.onActionItemClicked(mode, item);
                break;
        }
        return handled;
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!this.isAdded()) {
            return;
        }
        // Runs the search that onCreateView read from the arguments, so the first list load starts
        // here.
        applyQuery(query);
    }
    
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    super.onCreateActionMode(mode, menu);
	    // The title starts at zero selected; onItemCheckedStateChanged updates the count as items
	    // are checked.
	    mode.setTitle(getString(R.string.msg_listview_selected_items, 0));
	    MenuInflater inflater = mode.getMenuInflater();
	    inflater.inflate(R.menu.action_mode_library_browser, menu);
	    // Kept so onItemCheckedStateChanged can show the play action only when exactly one item is
	    // selected.
	    playMenuItem = menu.findItem(R.id.aciton_media_play);
	    return true;
	}
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.options_main, menu);
        
        // Stored for setSearchLoading and onSearchRequested, which both do nothing while it is
        // null.
        searchMenuItem = menu.findItem(R.id.menu_search);
        
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration comes from the hosting activity's component.
        SearchableInfo searchInfo = searchManager.getSearchableInfo(this.getActivity().getComponentName());
        searchView.setSearchableInfo(searchInfo);

        searchView.setQueryHint(getString(R.string.music_search_hint));
        searchView.setSubmitButtonEnabled(true);
        
        // Show recent library searches as suggestions while the user types
        suggestionAdapter = new SimpleCursorAdapter(
                this.getActivity(),
                R.layout.common_layout_search_suggestion,
                null,
                new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 },
                new int[] {android.R.id.text1},
                0);
        searchView.setSuggestionsAdapter(suggestionAdapter);

        // Listen for suggestion-click events
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // Grab the selected suggestion
                Cursor c = (Cursor)suggestionAdapter.getItem(position);
                // Takes the query text from column 2 of the suggestion row at this position.
                String searchQuery = c.getString(2);
                // collapse the action view
                MenuItemCompat.collapseActionView(searchMenuItem);
                applyQuery(searchQuery);
                return true;
            }
            @Override
            public boolean onSuggestionSelect(int position) {
                // Grab the selected suggestion
                Cursor c = (Cursor)suggestionAdapter.getItem(position);
                // Column 2 of the row holds the suggestion text, as on click.
                String searchQuery = c.getString(2);
                // collapse the action view
                MenuItemCompat.collapseActionView(searchMenuItem);
                applyQuery(searchQuery);
                return true;
            }
        });

        // Listen for changes to the query text
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MenuItemCompat.collapseActionView(searchMenuItem);
                applyQuery(query);
                // Returning true tells the SearchView the listener has handled the submit.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                final Cursor c = Suggestions.getRecentLibrarySuggest(getActivity(), newText);
                // A null cursor leaves the previous suggestions showing.
                if (c != null) {
                    suggestionAdapter.changeCursor(c);
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.common_layout_mediachooser, container, false);
        Bundle args = this.getArguments();
        // The arguments must be non-null here; applyQuery later writes new queries into this same
        // Bundle.
        query = args.getString("query");
        if(!TextUtils.isEmpty(query)){
            String title = getString(R.string.search_title, query);
            ((MainActivity)getActivity()).setDrawerTitle(title);
        }
        emptyView = (TextView) rootView.findViewById(R.id.media_empty);
        listView = (CompatListView) rootView.findViewById(android.R.id.list);
        videoAdapter = new VideoItemAdapter(this, listView);
        listView.setAdapter(videoAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                videoAdapter.playItem(position);
            }
        });
        bindListView(listView);
        return rootView;
    }

    @Override
    public void onItemCheckedStateChanged(int position, long id, boolean checked) {
        // Recounts the checked positions after every change. For example, with 2 checked the play
        // item is hidden and the title shows 2.
        final int selected = listView.getCompatCheckedItemPositions().length;
        // playMenuItem is set in onCreateActionMode, so this relies on the action mode having been
        // created first.
        playMenuItem.setVisible(selected == 1);
        
        ActionMode mode = listView.getActionMode();
        if(mode != null){
            mode.setTitle(getString(R.string.msg_listview_selected_items, selected));
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                // Expands the search field; super.onOptionsItemSelected still runs after this.
                onSearchRequested();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only redraws the existing rows; a new search runs only through applyQuery or a scan
        // broadcast.
        listView.invalidateViews();
    }

    @Override
	public boolean onSearchRequested() {
        if(this.searchMenuItem != null)
        	MenuItemCompat.expandActionView(searchMenuItem);
		// Returning false even after expanding the field.
		return false;
	}

	@Override
    public void onStart() {
        super.onStart();
        
        // A new receiver is made on every start, and onStop unregisters the same instance.
        mediaChangedReceiver = new MediaChangedBroadcastReceiver(this);
        IntentFilter f = new IntentFilter("com.brimeno.android.ACTION_SCAN_CHANGED");
        getActivity().registerReceiver(mediaChangedReceiver, f);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mediaChangedReceiver);
    }
    
    
    @Override
    public void performRefresh() {
        // Cancelling an unfinished earlier task makes its deliverResults drop its list, so a slow
        // old search cannot overwrite a newer one.
        if(queryTask != null && !queryTask.isCancelled())
            queryTask.cancel(true);
        // Hides the old empty message so it does not stay visible while the new search loads.
        emptyView.setVisibility(View.GONE);
        setSearchLoading(true);
        queryTask = new QueryLibraryTask(this);
        // The empty String array is passed to the task but not used; the task reads query from the
        // fragment instead.
        queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, new String[0]);
    }
}
