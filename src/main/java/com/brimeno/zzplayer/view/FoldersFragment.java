/*
 * Lists the device's media folders and lets the user open a folder or search the library. On
 * activity creation it either starts MediaScannerService and shows a start-up dialog, or calls
 * doRefresh. doRefresh cancels any running QueryFoldersTask and starts a new one on a shared
 * thread pool. The task reads the folders from PlayerDB, sorts them by name and posts them through
 * resultHandler to handleFragmentMessage, which fills the adapter and hides the progress spinner.
 * A receiver registered between onStart and onStop turns scan broadcasts into a spinner or a
 * refresh; folder taps and searches replace this fragment on the back stack.
 */
package com.brimeno.zzplayer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.utils.StorageUtils;
import com.brimeno.zzplayer.MainActivity;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.SettingsActivity;
import com.brimeno.zzplayer.core.FolderItemAdapter;
import com.brimeno.zzplayer.data.MediaScannerService;
import com.brimeno.zzplayer.data.PlayerDB;
import com.brimeno.zzplayer.data.PlayerPreference;
import com.brimeno.zzplayer.data.Suggestions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FoldersFragment extends BaseFragment {

	/**
	 * Made visible only when an update delivers an empty list, and hidden again whenever progress
	 * or a scan starts.
	 */
	TextView emptyView;

	// Menus
	MenuItem searchItem;
	/**
	 * Its cursor is swapped on every query text change, and suggestion clicks read column index 2
	 * from it.
	 */
	SimpleCursorAdapter suggestionsAdapter;
	/**
	 * Stays null until onCreateOptionsMenu runs, so showProgress does nothing before the menu
	 * exists.
	 */
	private MenuItem progressItem;

	private ListView listView;
	private FolderItemAdapter folderAdapter;

	// Broadcast receiver
	private MainBroadcastReceiver receiver;

	/**
	 * Holds the latest query so that doRefresh can cancel it before starting a new one.
	 */
	private QueryFoldersTask queryTask;

	// Handler
	Handler resultHandler = new Handler() {

		// A Handler built with no arguments uses the Looper of the thread that creates the
		// fragment, so folder results from the background task are applied on that thread.
		public void handleMessage(android.os.Message msg) {
			handleFragmentMessage(msg);
		};
	};

	@SuppressWarnings({ "rawtypes" })
	protected void openFolder(int position) {
		// The position indexes the adapter's item list, where each item is a map with "name" and
		// "folder" keys.
		final HashMap item = (HashMap) folderAdapter.getItems().get(position);

		String name = (String) item.get("name");
		String folder = (String) item.get("folder");

		final LibraryFragment libFragment = new LibraryFragment();

		Bundle arguments = new Bundle(2);
		arguments.putString("com.brimeno.zzplayer.EXTRA_FOLDER", folder);
		arguments.putString("com.brimeno.zzplayer.EXTRA_FOLDER_NAME", name);
		libFragment.setArguments(arguments);

		// addToBackStack lets Back return to this folder list instead of leaving it.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container_id, libFragment)
				.addToBackStack(null).commit();
	}

	@Override
	protected void handleFragmentMessage(Message msg) {
		switch (msg.what) {
		// The update is ignored if onCreateView has not yet built the adapter. An empty list hides
		// the ListView and shows emptyView; any other list makes the ListView visible.
		case R.id.UPDATE_ADAPTER:
			if (folderAdapter != null) {
				showProgress(false);

				@SuppressWarnings({ "unchecked", "rawtypes" })
				ArrayList<HashMap> alist = (ArrayList) msg.obj;
				if (alist.size() < 1) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
				}
				folderAdapter.updateData(alist);
			}
			break;
		}
	}

	protected void openSearch(String search) {
		LibrarySearchFragment libFragment = new LibrarySearchFragment();

		Bundle arguments = new Bundle();
		arguments.putString(SearchManager.QUERY, search);
		libFragment.setArguments(arguments);

		getFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container_id, libFragment)
				.addToBackStack(null).commit();
	}

	/**
	 * Hiding the spinner also collapses the search action view, so a finished query or scan closes
	 * an open search box.
	 */
	protected void showProgress(boolean show) {
		if (progressItem != null) {
			if (show) {
				if (emptyView != null) {
					emptyView.setVisibility(View.GONE);
				}
				MenuItemCompat.setActionView(progressItem,
						R.layout.actionbar_indeterminate_progress);
			} else {
				MenuItemCompat.collapseActionView(searchItem);
				MenuItemCompat.setActionView(progressItem, null);
			}
		}
	}

	public void doRefresh() {
		showProgress(true);

		// Cancel a running query and start a new one
		if (queryTask != null && !queryTask.isCancelled()) {
			queryTask.cancel(true);
		}
		queryTask = new QueryFoldersTask(this);
		queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		PlayerPreference settings = new PlayerPreference(getActivity());
		// A scan runs here only when none is already running and the stored application_first flag
		// is true, which it is when unset. EXTRA_CLEAR_THUMB asks the service to clear thumbnails
		// as it scans.
		if (!MediaScannerService.isScaning()
				&& settings.getBoolean("application_first", true)) {
			// Scan external storage media files
			getActivity()
					.getApplicationContext()
					.startService(
							new Intent(getActivity().getApplicationContext(),
									MediaScannerService.class)
									.putExtra("com.brimeno.android.EXTRA_DIRECTORIES",
											StorageUtils.getExtPaths(this
													.getActivity())).putExtra(
											"com.brimeno.android.EXTRA_CLEAR_THUMB", true));

			// Yes opens SettingsActivity and No just closes the dialog; no refresh starts on this
			// path, so the list fills when the scan broadcast reports completion.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());		
			builder.setTitle(R.string.application_start_title)
			.setMessage(R.string.application_start)
			.setCancelable(true)
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.dismiss();
		                	final Intent intent = new Intent(getActivity(), SettingsActivity.class);
		                	startActivity(intent);		                    
		                }

		            })
		    .setNegativeButton(android.R.string.no, 
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.dismiss();
		                }
		            });
			
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if (isAdded()) {
			doRefresh();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_library, menu);

		progressItem = menu.findItem(R.id.menu_refresh);
		searchItem = menu.findItem(R.id.menu_search);

		// The cast assumes the search item's action view is the support SearchView declared in
		// menu_library.
		SearchView actionSearch = (SearchView) MenuItemCompat.getActionView(searchItem);
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		actionSearch.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		actionSearch.setQueryHint(getString(R.string.find_library));
		actionSearch.setSubmitButtonEnabled(true);

		suggestionsAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.simple_dropdown_item_1line, null,
				new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 },
				new int[] { android.R.id.text1 }, 0);
		actionSearch.setSuggestionsAdapter(suggestionsAdapter);
		actionSearch
				.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
					@Override
					public boolean onSuggestionClick(int position) {
						final Cursor c = (Cursor) suggestionsAdapter
								.getItem(position);
						// Index 2 of the suggestion cursor holds the text that is passed on to
						// openSearch.
						String suggestion = c.getString(2);
						MenuItemCompat.collapseActionView(searchItem);
						openSearch(suggestion);
						return true;
					}

					@Override
					public boolean onSuggestionSelect(int position) {
						final Cursor c = (Cursor) suggestionsAdapter
								.getItem(position);
						String suggestion = c.getString(2);
						MenuItemCompat.collapseActionView(searchItem);
						openSearch(suggestion);
						return true;
					}
				});

		actionSearch
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextChange(String newText) {
						// A null cursor leaves the previous suggestions in place rather than
						// clearing them.
						final Cursor c = Suggestions.getRecentLibrarySuggest(
								getActivity(), newText);
						if (c != null) {
							suggestionsAdapter.changeCursor(c);
						}
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						MenuItemCompat.collapseActionView(searchItem);
						openSearch(query);
						return true;
					}
				});

		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.fragment_folders, container,
				false);

		// The cast assumes the host activity is always MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		activity.setDrawerTitle(activity.getString(R.string.nav_drawer_folders));

		emptyView = (TextView) myView.findViewById(R.id.empty_view);

		listView = (ListView) myView.findViewById(android.R.id.list);

		folderAdapter = new FolderItemAdapter(getActivity());
		listView.setAdapter(folderAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				openFolder(position);
			}
		});

		return myView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_search:
			// The search item expands in place through onSearchRequested before the call falls
			// through to the superclass.
			onSearchRequested();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// During a scan the refresh is skipped; the finish broadcast triggers it instead.
		if (!MediaScannerService.isScaning()) {
			doRefresh();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Self search
		if (searchItem != null) {
			MenuItemCompat.expandActionView(searchItem);
		}
		// Returning false means no separate search dialog is launched, because the action view
		// handles the search.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new receiver is registered on each start, and onStop unregisters it; the two calls
		// must stay paired.
		receiver = new MainBroadcastReceiver(this);

		IntentFilter f = new IntentFilter("com.brimeno.android.ACTION_SCAN_CHANGED");
		f.addAction("com.brimeno.zzplayer.ACTION_NEEDINDEXMEDIAS");
		getActivity().registerReceiver(receiver, f);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Being an inner class, the receiver reaches emptyView, showProgress and doRefresh on the
	 * outer fragment, not through its fragment field.
	 */
	class MainBroadcastReceiver extends BroadcastReceiver {

		final FoldersFragment fragment;

		public MainBroadcastReceiver(FoldersFragment f) {
			fragment = f;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.brimeno.android.ACTION_SCAN_CHANGED".equals(intent.getAction())) {
				// A missing status reads as -1; it, like any status other than 0 or 3, is ignored.
				int status = intent.getIntExtra("com.brimeno.android.EXTRA_SCAN_STATUS", -1);
				if (status == 0) {
					// Scan started
					emptyView.setVisibility(View.GONE);
					showProgress(true);
				} else if (status == 3) {
					// Scan finished
					doRefresh();
				}
			} else if ("com.brimeno.zzplayer.ACTION_NEEDINDEXMEDIAS".equals(intent
					.getAction())) {
				// This rescan clears thumbnails, as the first-run scan does.
				getActivity()
						.getApplicationContext()
						.startService(
								new Intent(getActivity()
										.getApplicationContext(),
										MediaScannerService.class)
										.putExtra(
												"com.brimeno.android.EXTRA_DIRECTORIES",
												StorageUtils
														.getExtPaths(context))
										.putExtra(
												"com.brimeno.android.EXTRA_CLEAR_THUMB",
												true));
			}
		}
	}

	/**
	 * Unlike the other scan requests, this one sets no EXTRA_CLEAR_THUMB, so a manual refresh
	 * leaves existing thumbnails in place.
	 */
	@Override
	public void performRefresh() {
		// Scan external storage directory for new items
		getActivity()
				.getApplicationContext()
				.startService(
						new Intent(getActivity().getApplicationContext(),
								MediaScannerService.class).putExtra(
								"com.brimeno.android.EXTRA_DIRECTORIES",
								StorageUtils.getExtPaths(this.getActivity())));

	}

	// Loads the folder list in the background, sorted by name
	@SuppressWarnings("rawtypes")
	static class QueryFoldersTask extends CompatAsyncTask<Void, Void, ArrayList> {

		/**
		 * The static class still keeps a strong reference to the fragment for as long as the task
		 * lives.
		 */
		final FoldersFragment fragment;

		// Constructor
		public QueryFoldersTask(FoldersFragment f) {
			fragment = f;
		}

		// Actual query
		@SuppressWarnings("unchecked")
		final protected ArrayList queryFolders(Void... params) {

			// A detached fragment or a finishing activity yields an empty list, which the handler
			// shows as the empty view.
			if (!fragment.isAdded()) {
				return new ArrayList();
			} else {
				final Activity activity = fragment.getActivity();
				if (activity == null || activity.isFinishing()) {
					return new ArrayList();
				}
			}

			ArrayList folders = PlayerDB.getFolders(fragment.getActivity());

			// Null names sort first and the rest use case-sensitive String.compareTo; for example,
			// names [b, null, a] become [null, a, b], and "Zed" comes before "apple".
			Collections.sort(folders, new Comparator<HashMap>() {

				@Override
				public int compare(HashMap lhs, HashMap rhs) {
					String lhsItem = (String) lhs.get("name");
					String rhsItem = (String) rhs.get("name");
					if (lhsItem == null)
						return rhsItem == null ? 0 : -1; // null is less
					else
						return rhsItem == null ? 1 : lhsItem.compareTo(rhsItem);
				}

			});
			return folders;
		}

		final protected void deliverFolders(ArrayList alist) {

			// Cancelled tasks drop their list here, so only the query started most recently
			// reaches the adapter.
			if (isCancelled()) {
				return;
			}

			Message m = fragment.resultHandler.obtainMessage(R.id.UPDATE_ADAPTER,
					alist);
			fragment.resultHandler.sendMessage(m);
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected ArrayList doInBackground(Void... voids) {
			// This runs off the main thread, so the database read and the sort do not block the
			// UI.
			return queryFolders();
		}

		@Override
		protected void onPostExecute(final ArrayList result) {
			// The result goes through the fragment's Handler instead of touching views directly
			// here.
			deliverFolders(result);
		}

	}
}
