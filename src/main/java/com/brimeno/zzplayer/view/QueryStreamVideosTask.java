/*
 * Reads the saved online videos from the player database on a background thread and posts the list
 * to StreamVideosFragment through its handler. The Void parameters are passed through but not
 * used. A task cancelled by a newer refresh sends nothing, so only the latest load reaches the
 * list.
 */
package com.brimeno.zzplayer.view;

import android.os.Message;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.data.PlayerDB;

import java.util.List;

class QueryStreamVideosTask extends CompatAsyncTask {
    
    protected final StreamVideosFragment fragment;
    
    QueryStreamVideosTask(final StreamVideosFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected List doInBackground(Object... params) {
        return queryOnlineVideos((Void[]) params);
    }
    
    @SuppressWarnings("rawtypes")
    protected List queryOnlineVideos(Void... params) {
        return PlayerDB.getOnlineVideos(fragment.getActivity());
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void onPostExecute(final Object data) {
        deliverResults((List) data);
    }
    
    @SuppressWarnings("rawtypes")
    protected void deliverResults(final List data) {

        if (!isCancelled()) {
            // Uses the message code that StreamVideosFragment.handleFragmentMessage expects, with
            // the list as the message object.
            Message msg = fragment.resultHandler.obtainMessage(R.id.msgQueryMedias, data);
            fragment.resultHandler.sendMessage(msg);
        }
    }
}
