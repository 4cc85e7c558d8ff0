/*
 * Lists saved online stream videos, lets the user add one from the options menu, and play, edit or
 * delete checked entries in a selection mode. Every onResume calls performRefresh, which cancels
 * any running QueryStreamVideosTask, shows a spinner on the add item and starts a new task. The
 * task posts its list through resultHandler to handleFragmentMessage, which removes the spinner and
 * shows either the list or the empty message.
 */
package com.brimeno.zzplayer.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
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
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.core.StreamItemAdapter;

import java.util.List;

public class StreamVideosFragment extends BaseFragment {
    private TextView emptyView;
    private MenuItem playMenuItem;
    private MenuItem editMenuItem;
    private MenuItem addMenuItem;
    StreamItemAdapter adapter;
    private CompatListView listView;
    private QueryStreamVideosTask queryTask;
    
    /**
     * Created on the thread that builds the fragment, so list results from the background task are
     * applied to the views on that thread.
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
                // The spinner is removed before the list is checked, so a null result still stops
                // the loading state.
                setSearchLoading(false);
                List items = (List) msg.obj;
                if (items != null && adapter != null) {
                    // An empty list hides the list view and shows the no-result text; a non-empty
                    // one shows the list again and replaces the adapter data.
                    if(items.size()<1){
                        String message = getString(R.string.msg_medium_no_search_result);
                        listView.setVisibility(View.GONE);
                        emptyView.setText(message);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else {
                        listView.setVisibility(View.VISIBLE);
                        adapter.updateData(items);
                    }
                }
                break;
        }
    }
    
    protected void setSearchLoading(boolean isLoading){
        // addMenuItem is set only in onCreateOptionsMenu, so a refresh that runs before the menu
        // exists shows no spinner.
        if(addMenuItem == null)
            return;
        
        if(isLoading){
            MenuItemCompat.setActionView(addMenuItem, R.layout.common_layout_progree);
        }
        else {
            MenuItemCompat.collapseActionView(addMenuItem);
            // A null action view returns the add item to a plain menu button once loading ends.
            MenuItemCompat.setActionView(addMenuItem, null);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.aciton_media_play:
                final Integer[] positions = listView.getCompatCheckedItemPositions();
                if(positions.length<1){
                    handled = false;
                    break;
                }
                // Only the first checked stream is played, and the selection mode then closes.
                adapter.playItem(positions[0]);
                mode.finish();
                handled = true;
                break;
            case R.id.aciton_media_del:
                final Integer[] deletePositions = listView.getCompatCheckedItemPositions();
                if(deletePositions.length<1){
                    handled = false;
                    break;
                }
                adapter.deleteItems(mode, deletePositions);
                handled = true;
                break;
            case R.id.aciton_stream_edit:
                final Integer[] editPositions = listView.getCompatCheckedItemPositions();
                if(editPositions.length<1){
                    handled = false;
                    break;
                }
                // Only the first checked position is edited, and the mode is passed to the adapter
                // rather than finished here.
                adapter.editItem(mode, editPositions[0]);
                handled = true;
                break;
            default:
                handled = super.onActionItemClicked(mode, item);
                break;
        }
        return handled;
    }
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        mode.setTitle(getString(R.string.msg_listview_selected_items, 0));
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.action_mode_stream_list, menu);
        playMenuItem = menu.findItem(R.id.aciton_media_play);
        editMenuItem = menu.findItem(R.id.aciton_stream_edit);
        return true;
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.options_stream, menu);
        // setSearchLoading uses this item, so the spinner appears only after the options menu is
        // built.
        addMenuItem = menu.findItem(R.id.menu_stream_add);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.common_layout_streamlist, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.media_empty);
        listView = (CompatListView) rootView.findViewById(android.R.id.list);
        adapter = new StreamItemAdapter(this, listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.playItem(position);
            }
        });
        
        bindListView(listView);
        return rootView;
    }

    @Override
    public void onItemCheckedStateChanged(int position, long id, boolean checked) {
        final int selected = listView.getCompatCheckedItemPositions().length;
        // Play and edit make sense for one stream only, so both items are hidden for zero or
        // several checked items.
        playMenuItem.setVisible(selected == 1);
        editMenuItem.setVisible(selected == 1);
        ActionMode mode = listView.getActionMode();
        if(mode != null){
            mode.setTitle(getString(R.string.msg_listview_selected_items, selected));
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_stream_add:
                adapter.addItem();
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
        // Reloads on every resume, so streams added or edited elsewhere appear when the user
        // returns.
        performRefresh();
    }
    
    @Override
    public void performRefresh() {
        // Cancelling an unfinished earlier task makes it drop its result, so only the latest load
        // updates the list.
        if(queryTask != null && !queryTask.isCancelled())
            queryTask.cancel(true);
        emptyView.setVisibility(View.GONE);
        setSearchLoading(true);
        queryTask = new QueryStreamVideosTask(this);
        queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, new Void[0]);
    }
}
