/*
 * Checks a remote service for a newer app version and, if the user agrees, downloads and opens the
 * APK for installation. A check or download runs as a background task, which reports back through
 * handler messages. Code 1 means the check is done, 2 that storage is unavailable, 3 a download
 * error, 4 progress, and 5 that the download is done. handleUpgradeMessage turns these messages
 * into toasts, the upgrade dialog, progress updates or the install intent. The manual flag decides
 * whether silent outcomes are shown to the user. The flag also decides whether the stored interval
 * preference gates the check at all.
 */
package com.brimeno.android.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brimeno.android.R;
import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.core.client.remote.Remoting;
import com.brimeno.portal.client.model.vo.AppVersion;
import com.brimeno.portal.client.remote.IAPKHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class AppUpgradeChecker {

	/**
	 * These three values are stored under the "upgrade_interval" key. A missing key reads as
	 * UPGRADE_INTERVAL_EVERYTIME.
	 */
	public static final String UPGRADE_INTERVAL_NONE = "none";
	public static final String UPGRADE_INTERVAL_EVERYTIME = "everytime";
	public static final String UPGRADE_INTERVAL_EVERYDAY = "everyday";

	Activity activity;
	private boolean manual;
	private APKCheckTask checkTask;
	DownloadApkTask downloadTask;
	private ProgressDialog progressDialog;
	private String appId;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the checker. That
	 * thread is where handleUpgradeMessage runs and where it touches dialogs.
	 */
	Handler handler = new UpgradeHandler(this);

	public AppUpgradeChecker(Activity activity, String appId, boolean manual) {
		this.activity = activity;
		this.appId = appId;
		this.manual = manual;

	}

	/**
	 * 检查当前程序的更新
	 */
	public void checkUpgrade() {
		// Network availability is checked before anything else. An automatic check fails silently,
		// while a manual one shows a toast.
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			if (this.manual)
				Toast.makeText(activity, R.string.app_upgrade_no_network_error,
						Toast.LENGTH_LONG).show();
			return;
		}

		// The interval preference only gates automatic checks; a manual check always proceeds.
		if (!manual) {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(activity);

			String checkInterval = sharedPreferences.getString(
					"upgrade_interval", UPGRADE_INTERVAL_EVERYTIME);
			if (UPGRADE_INTERVAL_NONE.equals(checkInterval)) {
				return;
			}
			if (UPGRADE_INTERVAL_EVERYDAY.equals(checkInterval)) {
				Calendar temp = Calendar.getInstance();
				temp.add(Calendar.DATE, -1);
				// The default of yesterday makes a first check with no stored time always proceed.
				// Only DAY_OF_YEAR is compared, so a last check on day 40 skips any check on a day
				// 40.
				long lastCheckTime = sharedPreferences.getLong("last_checktime",
						temp.getTimeInMillis());
				temp.setTimeInMillis(lastCheckTime);
				Calendar now = Calendar.getInstance();
				if (temp.get(Calendar.DAY_OF_YEAR) == now
						.get(Calendar.DAY_OF_YEAR)) {
					return;
				}
			}
		}

		// Cancels the previous check so that only the newest one reports;
		// APKCheckTask.onPostExecute drops results from a cancelled task.
		if (checkTask != null && !checkTask.isCancelled()) {
			checkTask.cancel(true);
		}
		checkTask = new APKCheckTask(this);
		checkTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
	}

	/**
	 * Runs on the background thread with 2-second connect and read timeouts. When the package info
	 * is missing, or Remoting reports the call was not done, it returns a version with needUpgrade
	 * false.
	 */
	final AppVersion fetchAppVersion() {
		Remoting rp = new Remoting();
		rp.setConnectTimeout(2000).setReadTimeout(2000);

		IAPKHandler handler = (IAPKHandler) rp.createService(IAPKHandler.class);
		AppVersion appVersion = null;
		PackageInfo info = null;
		try {
			info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (info == null) {
			appVersion = new AppVersion();
			appVersion.setNeedUpgrade(false);
			return appVersion;
		}
		appVersion = handler.checkApk(appId, info.versionCode);
		if (!rp.isDone()) {
			appVersion = new AppVersion();
			appVersion.setNeedUpgrade(false);
		}
		return appVersion;
	}

	public String getCheckInterval() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(activity);

		String checkInterval = sharedPreferences.getString("upgrade_interval",
				UPGRADE_INTERVAL_EVERYTIME);
		return checkInterval;
	}

	/**
	 * Any stored value other than "none" or "everytime" maps to 2. An unrecognised string
	 * therefore shows as the everyday choice.
	 */
	public int getCheckIntervalIndex() {
		int index;
		String checkInterval = getCheckInterval();
		if (UPGRADE_INTERVAL_NONE.equals(checkInterval)) {
			index = 0;
		} else if (UPGRADE_INTERVAL_EVERYTIME.equals(checkInterval)) {
			index = 1;
		} else {
			index = 2;
		}
		return index;
	}

	/**
	 * The array order matches the indices returned by getCheckIntervalIndex. An index outside 0..2
	 * returns false without writing anything.
	 */
	public boolean saveCheckInterval(int index) {
		String[] intervals = { UPGRADE_INTERVAL_NONE, UPGRADE_INTERVAL_EVERYTIME, UPGRADE_INTERVAL_EVERYDAY };
		if (index < 0 || index > 2) {
			return false;
		}
		String interval = intervals[index];
		return saveCheckInterval(interval);
	}

	public boolean saveCheckInterval(String interval) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// commit() writes synchronously and returns whether the write succeeded.
		return sharedPreferences.edit().putString("upgrade_interval", interval)
				.commit();
	}

	/**
	 * The check task calls this after every fetch, including the fallback paths, so a failed check
	 * still counts for the everyday interval.
	 */
	final void saveLastCheckTime() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		sharedPreferences
				.edit()
				.putLong("last_checktime",
						Calendar.getInstance().getTimeInMillis()).commit();
	}

	protected void handleUpgradeMessage(Message msg) {
		// Messages that arrive after the activity starts finishing are dropped, so no toast or
		// dialog is shown on a closing screen.
		if (activity.isFinishing())
			return;
		switch (msg.what) {
		// downloadApk sends this code and then returns null, so no code 5 follows it.
		case 2: // 存储不可用
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(activity, R.string.app_upgrade_storage_bad,
					Toast.LENGTH_LONG).show();
			break;
		case 5: { // 下载完成
			// msg.obj is the File returned by DownloadApkTask.
			File file = (File) msg.obj;
			if (file.exists()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					// Nulled only here; the error branches dismiss the dialog but keep the
					// reference, which startDownload dismisses again before replacing it.
					progressDialog = null;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				activity.startActivity(intent);
			}
			break;
		}
		case 4: // 下载进度
			// arg1 carries a percentage from 0 to 100.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.setProgress(msg.arg1);
			break;
		case 3: // 下载出错
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(activity, R.string.app_upgrade_download_error,
					Toast.LENGTH_LONG).show();
			break;
		case 1: // 检查完成
			AppVersion appVersion = (AppVersion) msg.obj;
			// When no upgrade is found, only a manual check tells the user.
			if (appVersion.isNeedUpgrade())
				showUpgradeDialog(appVersion);
			else {
				if (manual) {
					Toast.makeText(activity, R.string.no_upgrade_found,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}

	protected void showUpgradeDialog(final AppVersion appVersion) {
		if (activity.isFinishing())
			return;
		String prompt = appVersion.getPromptMsg();
		// An empty prompt from the server is replaced with a message formatted from the version
		// name.
		if (TextUtils.isEmpty(prompt)) {
			prompt = activity.getString(R.string.app_upgrade_info_format,
					appVersion.getVersionName());
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_upgrade_title)
				.setMessage(prompt)
				.setPositiveButton(R.string.app_update_button_text,
						new UpdateListener(this, appVersion))
				.setNeutralButton(R.string.app_upgrade_later_text,
						new LaterListener(this))
				.setNegativeButton(R.string.app_upgrade_notprompt_text,
						new NotPromptListener(this)).create().show();

	}

	protected void startDownload(final AppVersion appVersion) {
		// A version that cannot be downloaded directly has its URL opened with ACTION_VIEW
		// instead. If no app handles that URL, an error toast is shown.
		if (!appVersion.isCanDownload()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(appVersion.getDownloadUrl()));
			try {
				activity.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.app_upgrade_download_error,
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		String storageState = Environment.getExternalStorageState();
		// When external storage is not mounted, the user is told only if the check was manual.
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (this.manual) {
				Toast.makeText(activity, R.string.app_upgrade_no_storage_error,
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Dismisses a dialog left from an earlier download before creating a new one.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setTitle(R.string.app_downloading_text);
		// Because the dialog is cancelable, Back cancels it, and this listener then cancels the
		// running download.
		progressDialog.setOnCancelListener(new DownloadCancelListener(this));
		progressDialog.show();
		// Cancels any earlier download task so two downloads never write the same file at once.
		if (downloadTask != null && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
		}

		downloadTask = new DownloadApkTask(this);
		downloadTask.executeOnExecutor(AsyncTaskPools.sDownloadExecutor,appVersion);
	}

	/** Hands the check and download messages to handleUpgradeMessage on the main thread. */
	static class UpgradeHandler extends Handler {
		final AppUpgradeChecker owner;

		UpgradeHandler(AppUpgradeChecker appupgradechecker) {
			super();
			owner = appupgradechecker;
		}

		@Override
		public void handleMessage(Message msg) {
			owner.handleUpgradeMessage(msg);
		}
	}

	/** "Don't ask again": turns the automatic check off. */
	static class NotPromptListener implements DialogInterface.OnClickListener {
		final AppUpgradeChecker owner;

		NotPromptListener(AppUpgradeChecker appupgradechecker) {
			super();
			owner = appupgradechecker;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			owner.saveCheckInterval(UPGRADE_INTERVAL_NONE);

			Toast.makeText(owner.activity, R.string.app_upgrade_disabled_text, 
					Toast.LENGTH_LONG).show();
		}
	}

	/** "Not now": only closes the prompt. */
	static class LaterListener implements DialogInterface.OnClickListener {
		final AppUpgradeChecker owner;

		LaterListener(AppUpgradeChecker appupgradechecker) {
			super();
			owner = appupgradechecker;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "Update": starts downloading the new version. */
	static class UpdateListener implements DialogInterface.OnClickListener {
		final AppUpgradeChecker checker;
		final AppVersion version;

		UpdateListener(AppUpgradeChecker checker, AppVersion version) {
			super();
			this.checker = checker;
			this.version = version;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			checker.startDownload(version);
		}
	}

	/** Cancelling the progress dialog cancels the download. */
	static class DownloadCancelListener implements DialogInterface.OnCancelListener {
		final AppUpgradeChecker owner;

		DownloadCancelListener(AppUpgradeChecker appupgradechecker) {
			super();
			owner = appupgradechecker;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (owner.downloadTask != null && !owner.downloadTask.isCancelled()) {
				owner.downloadTask.cancel(true);
			}
		}
	}

	static class APKCheckTask extends CompatAsyncTask<Void, Void, AppVersion> {
		final AppUpgradeChecker owner;

		APKCheckTask(AppUpgradeChecker appupgradechecker) {
			super();
			owner = appupgradechecker;
		}

		@Override
		protected AppVersion doInBackground(final Void ... params) {
			final AppVersion appVersion = owner.fetchAppVersion();
			owner.saveLastCheckTime();
			return appVersion;
		}

		@Override
		protected void onPostExecute(AppVersion appVersion) {
			// A cancelled check posts nothing, so a newer check's result is the only one shown.
			if(owner.handler != null && ! isCancelled()) {
				// 1: 检查完成
				Message msg = owner.handler.obtainMessage(
						1,appVersion);
				owner.handler.sendMessage(msg);
			}
		}
	}

	static class DownloadApkTask extends CompatAsyncTask<AppVersion, Integer, File> {
		final AppUpgradeChecker owner;

		DownloadApkTask(AppUpgradeChecker appupgradechecker) {
			super();
			owner = appupgradechecker;
		}

		@Override
		protected File doInBackground(AppVersion ... params) {
			File file = null;
			AppVersion appVersion = params[0];
			try {
				// Any exception from the download, including IOException, becomes code 3, and the
				// task then returns null, so onPostExecute sends no code 5.
				file = downloadApk(appVersion.getDownloadUrl());
			}
			catch (Exception e) {
				// 3: 下载出错
				owner.handler.sendEmptyMessage(3);
			}
			return file;
		}

		@Override
		protected void onPostExecute(File file) {
			if(file != null) { 
				// A download that stopped because of cancellation leaves a partial file, which is
				// deleted here instead of being handed to the installer.
				if(isCancelled()) {
					file.delete();
					return;
				}
				// 5: 下载完成
				Message msg = owner.handler.obtainMessage(
						5,file);
				owner.handler.sendMessage(msg);
			}
		}

		@Override
		protected void onProgressUpdate(Integer ... values) {
			// 4: 下载进度
			Message msg = owner.handler.obtainMessage(
					4,values[0],0);
			owner.handler.sendMessage(msg);
		}

		private File downloadApk(String urlValue) throws IOException {
			File file = null;

			String storageState = Environment.getExternalStorageState();
			if(!Environment.MEDIA_MOUNTED.equals(storageState)) { //存储不可用
				owner.handler.sendEmptyMessage(
						2);
				return file;
			}
			// The app's own folder, not the shared Downloads one, which other apps can write to
			File downloadDir = owner.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			URL url = new URL(urlValue);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				con.connect();
				final int contentLen = con.getContentLength();
				int total = 0;
				is = con.getInputStream(); 
				// The same file name is reused on every download, so the earlier APK is deleted
				// before it is overwritten.
				file = new File(FileUtils.combinePath(
						downloadDir.getAbsolutePath(),"brimeno_upgrade.apk"));

				if(file.exists()) file.delete();
				fos = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int len = 0;
				do {
					len = is.read(buf,0,buf.length);
					total += len;
					// no length (chunked) or zero: progress waits for the end
					int percent = contentLen > 0 ? (int) (total*100L/contentLen) : 0;
					publishProgress(Integer.valueOf(percent));
					// read returns -1 at end of stream. Progress is published before this check,
					// so the last update reflects one byte less than the real total.
					if(len < 1) break; 
					fos.write(buf, 0, len);
				}while(! isCancelled());
				// A final 100 is published when the download ends without cancellation. This
				// covers downloads of unknown length, whose progress stays at 0 during the
				// transfer.
				if(! isCancelled()) publishProgress(Integer.valueOf(100));
			}
			finally {
				// The streams are closed and the connection is released even when reading fails.
				// The exception still reaches doInBackground, which sends code 3.
				if(is != null) {
					is.close();
				}
				if(fos != null) {
					fos.close();
				}
				if(con != null) {
					con.disconnect();
				}
			}
			return file;
		}
	}
}
