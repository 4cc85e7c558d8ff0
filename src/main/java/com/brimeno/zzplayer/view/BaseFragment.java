/*
 * Base fragment that adds a refresh menu item and a multi-select mode to a bound CompatListView.
 * bindListView turns on multiple choice and registers this fragment as the multi-choice listener;
 * a long press outside editing starts a support action mode with this fragment as its callback,
 * checks the pressed row and notifies the listener. The action mode callbacks store the mode on
 * the list view and clear it again. Subclasses override handleFragmentMessage, handleBackPressed
 * and performRefresh.
 */
package com.brimeno.zzplayer.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.brimeno.android.compat.CompatListView;
import com.brimeno.android.compat.CompatListView.CompatMultiChoiceModeListener;
import com.brimeno.zzplayer.R;

public class BaseFragment extends Fragment implements CompatMultiChoiceModeListener {
	protected int position;
	private CompatListView listView;
	/**
	 * Messages reach handleFragmentMessage only while the fragment is added to its activity, so
	 * ones arriving after it is detached are dropped.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isAdded()) {
				handleFragmentMessage(msg);
			}
		}
	};
	
	protected void handleFragmentMessage(Message msg) {}

	protected void bindListView(final CompatListView listView) {
		this.listView = listView;
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView
				.setCompatMultiChoiceModeListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
				View view, int position, long id) {
				// Returning false while editing leaves the long press unhandled, so no second
				// action mode starts.
				if (listView.isEditing()) {
					
					return false;
				}
				((ActionBarActivity) getActivity())
						.startSupportActionMode(BaseFragment.this);
				listView.setItemChecked(position, true);
				CompatMultiChoiceModeListener listener = listView.getCompatMultiChoiceModeListener();
				if (listener != null) {
					listener.onItemCheckedStateChanged(position, id, true);
				}
				// Redraws the rows so the new checked state shows at once.
				listView.invalidateViews();
				return true;
			}
		});
	}

	protected boolean handleBackPressed() {
		return false;
	}
	
	public ActionMode getActionMode() {
		return listView != null ? listView.getActionMode(): null;
	}
	
	public int getPosition() {
		return position;
	}
	
	public boolean isEditing() {
		return listView == null ? false: listView.isEditing();
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		// The home item ends the action mode, which leads to onDestroyActionMode.
		case android.R.id.home:
			mode.finish();
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and the refresh item are never used.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Stores the mode on the list so isEditing and getActionMode report it.
		if (listView != null)
			listView.setActionMode(mode);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.base_fragment, menu);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		listView.setActionMode(null);
		if (listView != null) {
			// Unchecks every row and redraws them when the action mode ends.
			listView.clearChoices();
			listView.invalidateViews();
		}
	}

	@Override
	public void onItemCheckedStateChanged(int position, long id,
			boolean checked) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			performRefresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}
	
	public boolean onSearchRequested() {
		return false;
	}
	
	/**
	 * Back first closes an open action mode; handleBackPressed runs only when finishActionMode
	 * returns false or there is no list.
	 */
	public final boolean performBackPressed() {
		return (listView != null && listView.finishActionMode()) 
			|| handleBackPressed();
	}
	
	public void performRefresh() {}
	
	public void setPosition(int n) {
		this.position = n;
	}

}
