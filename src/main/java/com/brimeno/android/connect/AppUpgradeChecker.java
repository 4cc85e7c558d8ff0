package com.brimeno.android.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.core.client.remote.Remoting;
import com.brimeno.portal.client.model.vo.AppVersion;
import com.brimeno.portal.client.remote.IAPKHandler;

import java.io.File;
import java.util.Calendar;

public class AppUpgradeChecker {

	public static final String UPGRADE_INTERVAL_NONE = "none";
	public static final String UPGRADE_INTERVAL_EVERYTIME = "everytime";
	public static final String UPGRADE_INTERVAL_EVERYDAY = "everyday";

	Activity activity;
	private boolean manual;
	private AppUpgradeChecker$APKCheckTask checkTask;
	AppUpgradeChecker$DownloadApkTask downloadTask;
	private ProgressDialog progressDialog;
	private String appId;

	Handler handler = new AppUpgradeChecker$1(this);

	public AppUpgradeChecker(Activity activity, String appId, boolean manual) {
		this.activity = activity;
		this.appId = appId;
		this.manual = manual;

	}

	/**
	 * 检查当前程序的更新
	 */
	public void checkUpgrade() {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			if (this.manual)
				Toast.makeText(activity, R.string.app_upgrade_no_network_error,
						Toast.LENGTH_LONG).show();
			return;
		}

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

		if (checkTask != null && !checkTask.isCancelled()) {
			checkTask.cancel(true);
		}
		checkTask = new AppUpgradeChecker$APKCheckTask(this);
		checkTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
	}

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

	public boolean saveCheckInterval(int index) {
		String[] intervals = { "none", "everytime", "everyday" };
		if (index < 0 || index > 2) {
			return false;
		}
		String interval = intervals[index];
		return saveCheckInterval(interval);
	}

	public boolean saveCheckInterval(String interval) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		return sharedPreferences.edit().putString("upgrade_interval", interval)
				.commit();
	}

	final void saveLastCheckTime() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		sharedPreferences
				.edit()
				.putLong("last_checktime",
						Calendar.getInstance().getTimeInMillis()).commit();
	}

	protected void handleUpgradeMessage(Message msg) {
		if (activity.isFinishing())
			return;
		switch (msg.what) {
		case 2: // 存储不可用
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(activity, R.string.app_upgrade_storage_bad,
					Toast.LENGTH_LONG).show();
			break;
		case 5: { // 下载完成
			File file = (File) msg.obj;
			if (file.exists()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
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
		if (TextUtils.isEmpty(prompt)) {
			prompt = activity.getString(R.string.app_upgrade_info_format,
					appVersion.getVersionName());
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_upgrade_title)
				.setMessage(prompt)
				.setPositiveButton(R.string.app_update_button_text,
						new AppUpgradeChecker$4(this, appVersion))
				.setNeutralButton(R.string.app_upgrade_later_text,
						new AppUpgradeChecker$3(this))
				.setNegativeButton(R.string.app_upgrade_notprompt_text,
						new AppUpgradeChecker$2(this)).create().show();

	}

	protected void startDownload(final AppVersion appVersion) {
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
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (this.manual) {
				Toast.makeText(activity, R.string.app_upgrade_no_storage_error,
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setTitle(R.string.app_downloading_text);
		progressDialog.setOnCancelListener(new AppUpgradeChecker$5(this));
		progressDialog.show();
		if (downloadTask != null && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
		}

		downloadTask = new AppUpgradeChecker$DownloadApkTask(this);
		downloadTask.executeOnExecutor(AsyncTaskPools.sDownloadExecutor,appVersion);
	}
}
