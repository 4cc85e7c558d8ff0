/*
 * Lists the videos of one folder and keeps that list in step with media scans. queryLibrary
 * cancels any running QueryLibraryTask, shows a spinner on the refresh item, and runs a new task
 * on a shared pool. The task's list comes back through handler to handleFragmentMessage, which
 * stops the spinner and either fills the adapter or shows the empty text. Between onStart and
 * onStop, MediaChangedBroadcastReceiver turns scan broadcasts into the loading state or a new
 * query. A search submit or a suggestion pick swaps in LibrarySearchFragment on the back stack,
 * and handleBackPressed pops it.
 */
package com.brimeno.zzplayer.view;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.compat.CompatListView;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzplayer.MainActivity;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.core.VideoItemAdapter;
import com.brimeno.zzplayer.data.MediaScannerService;
import com.brimeno.zzplayer.data.PlayerDB;
import com.brimeno.zzplayer.data.Suggestions;

import java.util.List;

/**
 * 分组列表.
 * 
 */
public class LibraryFragment extends BaseFragment {
	/**
	 * Argument key for the folder path used by every query and refresh. onCreateView reads
	 * getArguments() without a null check, so arguments must always be set.
	 */
	public static final String EXTRA_FOLDER = "com.brimeno.zzplayer.EXTRA_FOLDER";
	/**
	 * Optional argument; when it is non-empty it becomes the drawer title, which needs the host
	 * activity to be a MainActivity.
	 */
	public final static String EXTRA_FOLDER_NAME = "com.brimeno.zzplayer.EXTRA_FOLDER_NAME";

	VideoItemAdapter adapter;
	TextView emptyView;
	/**
	 * Compared with TextUtils.equals, so a null folder matches a broadcast that carries no
	 * directory extra.
	 */
	String folder;
	/**
	 * Set only in onCreateActionMode; onItemCheckedStateChanged uses it without a null check.
	 */
	private MenuItem playItemMenu;
	/**
	 * Null until the options menu is inflated, so setLoading shows nothing before then.
	 */
	private MenuItem refreshItem;
	MenuItem searchItem;
	/**
	 * Built with a null cursor; onQueryTextChange supplies the rows.
	 */
	SimpleCursorAdapter suggestionsAdapter;

	private CompatListView listView;// item列表

	/**
	 * The newest task; queryLibrary cancels the older one so that its late result is dropped.
	 */
	private QueryLibraryTask queryTask;
	private MediaChangedBroadcastReceiver mediaChangedReceiver;

	class MediaChangedBroadcastReceiver extends BroadcastReceiver {
		final LibraryFragment fragment;

		MediaChangedBroadcastReceiver(LibraryFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brimeno.android.ACTION_SCAN_CHANGED".equals(action)) {
				// A missing status extra gives -1, which matches no branch, so the broadcast is
				// ignored.
				int status = intent.getIntExtra(
						"com.brimeno.android.EXTRA_SCAN_STATUS", -1);
				// Status 1 for this folder only hides the empty text and starts the spinner; no
				// query runs yet.
				if (status == 1) {
					String folder = intent
							.getStringExtra("com.brimeno.android.EXTRA_DIRECTORY");
					if (TextUtils.equals(fragment.folder, folder)) {
						fragment.emptyView
								.setVisibility(View.GONE);
						fragment.setLoading(true);
					}
				} else if (status == 2) {
					String folder = intent
							.getStringExtra("com.brimeno.android.EXTRA_DIRECTORY");
					if (TextUtils.equals(fragment.folder, folder)) {
						fragment.queryLibrary();
					}
				} else if (status == 3) {
					fragment.queryLibrary();
				}
			}
		}
	}

	class QueryLibraryTask extends CompatAsyncTask {

		final LibraryFragment fragment;

		QueryLibraryTask(LibraryFragment fragment) {
			this.fragment = fragment;
		}

		protected void deliverMedias(List medias) {
			// A task that queryLibrary cancelled never posts, so a stale list cannot overwrite a
			// newer one.
			if (!isCancelled()) {
				Message message = fragment.handler.obtainMessage(
						R.id.msgQueryMedias, medias);
				fragment.handler.sendMessage(message);
			}
		}

		@Override
		protected Object doInBackground(Object params[]) {
			// params is the one-element array built in queryLibrary, and element 0 is the folder.
			return queryMedias((String[]) params);
		}

		@Override
		protected void onPostExecute(Object obj) {
			// onPostExecute already runs on the main thread, but the list still goes through
			// handler as msgQueryMedias.
			deliverMedias((List) obj);
		}

		protected List queryMedias(String... params) {
			String folder = params[0];
			return PlayerDB.getMedias(fragment
					.getActivity(), folder);
		}
	}

	/**
	 * 消息处理
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			handleFragmentMessage(message);
		}
	};

	@Override
	protected void handleFragmentMessage(Message message) {
		switch (message.what) {
		case R.id.msgQueryMedias:
			// A result that comes in after the fragment has left is dropped: getString needs it
			// attached.
			if (!isAdded()) {
				break;
			}
			// The spinner always stops, even when the list is null and the views stay as they
			// were.
			setLoading(false);
			List medias = (List) message.obj;
			if (medias != null && adapter != null) {
				String emptyText = "";
				// An empty list hides the list view and shows the "no videos" text. A non-empty
				// list needs no hiding of the empty text, because queryLibrary hid it before the
				// query.
				if (medias.size() < 1) {
					emptyText = getString(R.string.str_no_videos_found);
					listView.setVisibility(View.GONE);
					emptyView.setText(emptyText);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					adapter.updateData(medias);
				}
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * The query goes in under the key "query". The transaction is added to the back stack so that
	 * handleBackPressed can return to this list.
	 */
	protected void showSearchResults(String query) {
		FragmentManager fragmentManager = getFragmentManager();
		LibrarySearchFragment fragment = new LibrarySearchFragment();
		Bundle bundle = new Bundle();
		bundle.putString("query", query);
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.library_container,
				fragment).addToBackStack(null).commit();
	}

	protected void setLoading(boolean loading) {
		if (refreshItem != null) {
			if (loading) {
				MenuItemCompat.setActionView(refreshItem,
						R.layout.actionbar_indeterminate_progress);
			} else {
				// Stopping the spinner also collapses the search view. searchItem is not
				// null-checked here, but it is set in the same method as refreshItem.
				MenuItemCompat.collapseActionView(searchItem);
				MenuItemCompat.setActionView(refreshItem, null);
			}
		}
	}

	@Override
	protected boolean handleBackPressed() {
		// Returns true only when a back-stack entry was popped, such as search results; otherwise
		// the caller handles back.
		boolean hasBack = false;
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null
				&& fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
			hasBack = true;
		}
		return hasBack;
	}

	/**
	 * 查询 Library
	 */
	protected void queryLibrary() {
		// cancel(true) may interrupt the worker, and deliverMedias then drops whatever it returns.
		if (queryTask != null && !queryTask.isCancelled()) {
			queryTask.cancel(true);
		}
		emptyView.setVisibility(View.GONE);
		setLoading(true);
		queryTask = new QueryLibraryTask(this);
		// The folder is passed as a one-element array that doInBackground unpacks.
		queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, new String[] { folder });
	}

	/**
	 * 点击列表
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;
		Integer[] checked = null;
		int itemId = item.getItemId();
		switch (itemId) {
		/** 播放 */
		case R.id.menuPlayItem:
			// Only the first checked position is played; onItemCheckedStateChanged shows this item
			// only when exactly one row is checked.
			checked = listView.getCompatCheckedItemPositions();
			if (checked.length >= 1) {
				adapter.playItem(checked[0]);
				mode.finish();
				handled = true;
			}
			break;
		/** 删除 */
		case R.id.menuDeleteItem:
			checked = listView.getCompatCheckedItemPositions();
			if (checked.length >= 1) {
				// The mode is handed to the adapter and not finished here, so closing it is left
				// to deleteItems.
				adapter.deleteItems(mode, checked);
				handled = true;
			}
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
		// The first query runs here, after onCreateView has set emptyView, listView and adapter,
		// which queryLibrary and the handler use.
		if (isAdded()) {
			queryLibrary();
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		super.onCreateActionMode(actionMode, menu);
		// The title starts at zero selected; onItemCheckedStateChanged updates the count.
		actionMode.setTitle(getString(R.string.str_media_selected, Integer
				.valueOf(0)));
		actionMode.getMenuInflater()
				.inflate(R.menu.context_menu_library, menu);
		playItemMenu = menu.findItem(R.id.menuPlayItem);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.main_menu_library, menu);
		refreshItem = menu
				.findItem(R.id.menu_refresh);
		searchItem = menu.findItem(R.id.menuSearch);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		searchView.setQueryHint(getString(R.string.search_library_hint));
		searchView.setSubmitButtonEnabled(true);
		suggestionsAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.library_search_suggestion, null,
				new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 },
				new int[] { android.R.id.text1 }, 0);
		searchView.setSuggestionsAdapter(suggestionsAdapter);
		searchView
				.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

					@Override
					public boolean onSuggestionClick(int position) {
						// A suggestion click and a selection both read column 2 of the row, the
						// suggestion text.
						Cursor cursor = (Cursor) suggestionsAdapter.getItem(position);
						String suggestion = cursor
								.getString(2);
						MenuItemCompat.collapseActionView(searchItem);
						showSearchResults(suggestion);
						return true;
					}

					@Override
					public boolean onSuggestionSelect(int position) {
						Cursor cursor = (Cursor) suggestionsAdapter.getItem(position);
						String suggestion = cursor
								.getString(2);
						MenuItemCompat.collapseActionView(searchItem);
						showSearchResults(suggestion);
						return true;
					}

				});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String query) {
				// A null cursor leaves the earlier suggestions showing.
				Cursor cursor = Suggestions.getRecentLibrarySuggest(
						getActivity(), query);
				if (cursor != null) {
					suggestionsAdapter.changeCursor(cursor);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				MenuItemCompat.collapseActionView(searchItem);
				showSearchResults(query);
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View viewItemList = layoutInflater.inflate(R.layout.item_list_library,
				viewGroup, false);
		Bundle arguments = getArguments();
		// 路径
		folder = arguments.getString(EXTRA_FOLDER);
		// 路径名称
		String folderName = arguments.getString(EXTRA_FOLDER_NAME);
		// When the name is empty the drawer title is left unchanged.
		if (!TextUtils.isEmpty(folderName)) {
			((MainActivity) getActivity()).setDrawerTitle(folderName);
		}
		emptyView = (TextView) viewItemList.findViewById(R.id.empty);
		listView = (CompatListView) viewItemList.findViewById(android.R.id.list);
		adapter = new VideoItemAdapter(this, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Tapping a row plays it directly by its position.
				adapter.playItem(position);
			}

		});
		bindListView(listView);
		return viewItemList;
	}

	@Override
	public void onItemCheckedStateChanged(int position, long id, boolean checked) {
		// Example: with two rows checked the play item is hidden and the title shows 2; with one
		// row checked it is visible.
		int itemLength = listView.getCompatCheckedItemPositions().length;
		playItemMenu.setVisible(itemLength == 1);
		ActionMode actionMode = listView.getActionMode();
		if (actionMode != null) {
			actionMode.setTitle(getString(R.string.str_media_selected, Integer
					.valueOf(itemLength)));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		/** 搜索 */
		case R.id.menuSearch:
			// Expands the search view, then still passes the item to the superclass.
			onSearchRequested();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionmode, Menu menu) {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows from the current adapter data without querying again.
		listView.invalidateViews();
	}

	@Override
	public boolean onSearchRequested() {
		if (searchItem != null) {
			MenuItemCompat.expandActionView(searchItem);
		}
		// Returns false even after expanding the search view.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new receiver is made on each start. onStop unregisters the same instance, so the two
		// calls must stay paired.
		mediaChangedReceiver = new MediaChangedBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter(
				"com.brimeno.android.ACTION_SCAN_CHANGED");
		getActivity().registerReceiver(mediaChangedReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mediaChangedReceiver);
	}

	@Override
	public void performRefresh() {
		Context applicationContext = getActivity()
				.getApplicationContext();
		Intent intent = new Intent(getActivity()
				.getApplicationContext(), MediaScannerService.class);
		// The folder goes to MediaScannerService as a one-element array; no query runs here.
		String folders[] = new String[] { folder };
		intent.putExtra("com.brimeno.android.EXTRA_DIRECTORIES", folders);
		applicationContext.startService(intent);
	}
}
