/*
 * Asks for confirmation and, on yes, runs a task on a background pool thread that clears
 * recent-query suggestions from two providers and the play history kept by PlayerDB. It then shows
 * a toast saying whether this worked. The result travels from the task to a Handler, which builds
 * the toast on the thread that created the preference.
 */
package com.brimeno.zzplayer.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;
import android.widget.Toast;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.data.PlayerDB;

public class ClearHistoryPreference extends DialogPreference {

    public ClearHistoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogMessage(R.string.dialog_message_confirm_clear_history);
        setPositiveButtonText(android.R.string.yes);
        setNegativeButtonText(android.R.string.no);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // A task still unfinished from an earlier confirmation is cancelled before the new one
            // starts, so only the latest run reports its result.
            if (clearTask != null && !clearTask.isCancelled()) {
                clearTask.cancel(true);
            }
            clearTask = new ClearHistoryTask();
            clearTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
        }
    }

    private ClearHistoryTask clearTask;

    class ClearHistoryTask extends CompatAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                SearchRecentSuggestions suggestion = new SearchRecentSuggestions(getContext(),
                        "com.brimeno.zzplayer.providers.HistorySuggestionProvider", 1);
                suggestion.clearHistory();

                suggestion = new SearchRecentSuggestions(getContext(),
                        "com.brimeno.zzplayer.providers.FavoriteSuggestionProvider", 1);
                suggestion.clearHistory();

                PlayerDB.clearPlayHistory(getContext());
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A cancelled task sends nothing, so no toast appears for it.
            if (!this.isCancelled()) {
                Message msg = handler.obtainMessage(0, result);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that builds the preference.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String message = (Boolean) msg.obj ? getContext().getString(
                    R.string.message_clear_history_success) : getContext().getString(
                    R.string.message_clear_history_failed);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    };
}
