/*
 * On confirmation, hands the ZZPlayer/.ZZThumbnails/ folder under external storage to
 * FileUtils.deleteAllFiles on a pooled background thread. It then toasts success or failure
 * through a Handler. As with the history preference, a newer confirmation first cancels an
 * unfinished task.
 */
package com.brimeno.zzplayer.widget;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.zzplayer.R;

import java.io.File;

public class ClearThumbPreference extends DialogPreference {

    public ClearThumbPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogMessage(R.string.dialog_message_confirm_clear_thumbnails);
        setPositiveButtonText(android.R.string.yes);
        setNegativeButtonText(android.R.string.no);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {

            // Cancelling an unfinished earlier task keeps two runs from both reporting a result.
            if (clearTask != null && !clearTask.isCancelled()) {
                clearTask.cancel(true);
            }
            clearTask = new ClearThumbTask();
            clearTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
        }
    }

    private ClearThumbTask clearTask;

    class ClearThumbTask extends CompatAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // The path is rebuilt on each run from the current external storage directory.
            String thumbPath = FileUtils.combinePath(Environment.getExternalStorageDirectory()
                    .getAbsolutePath(), "ZZPlayer/.ZZThumbnails/");
            try {
                FileUtils.deleteAllFiles(new File(thumbPath));
            } catch (Exception e) {
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A cancelled task posts no message, so its result is dropped.
            if (!this.isCancelled()) {
                Message msg = handler.obtainMessage(0, result);
                handler.sendMessage(msg);
            }
        }
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj holds the Boolean from onPostExecute, which picks the success or failure
            // string.
            String message = (Boolean) msg.obj ? getContext().getString(
                    R.string.message_clear_thumbnails_success) : getContext().getString(
                    R.string.message_clear_thumbnails_failed);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    };

}
