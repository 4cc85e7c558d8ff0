/*
 * Loads the library media that match the fragment's current query on a background thread and hands
 * the list to LibrarySearchFragment through its handler. The search text is read from
 * fragment.query when the work runs, not from the execute parameters. A task cancelled by a newer
 * refresh sends nothing.
 */
package com.brimeno.zzplayer.view;

import android.os.Message;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.data.PlayerDB;

import java.util.List;

class QueryLibraryTask extends CompatAsyncTask {
    
    protected final LibrarySearchFragment fragment;
    
    QueryLibraryTask(final LibrarySearchFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected List doInBackground(Object... params) {
    	return queryLibrary((String[]) params);
    }
    
    @SuppressWarnings("rawtypes")
    protected List queryLibrary(String... params) {
        return PlayerDB.queryMedias(fragment.getActivity(), fragment.query);
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    protected void onPostExecute(final Object data) {
        deliverResults((List) data);
    }
    
    @SuppressWarnings("rawtypes")
    protected void deliverResults(final List data) {

        if (!isCancelled()) {
            // Uses the same message code that handleFragmentMessage switches on, with the list as
            // the message object.
            Message msg = fragment.resultHandler.obtainMessage(R.id.msgQueryMedias, data);
            fragment.resultHandler.sendMessage(msg);
        }
    }
}
