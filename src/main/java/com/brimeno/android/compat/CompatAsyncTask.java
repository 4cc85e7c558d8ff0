package com.brimeno.android.compat;

import android.os.AsyncTask;

/**
 * The AsyncTask base of the app's background tasks; callers run it with executeOnExecutor on
 * AsyncTaskPools' executors.
 */
public abstract class CompatAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
