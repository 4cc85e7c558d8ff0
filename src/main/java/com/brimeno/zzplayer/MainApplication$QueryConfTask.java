package com.brimeno.zzplayer;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.connect.NetworkUtils;
import com.brimeno.core.client.remote.Remoting;
import com.brimeno.portal.client.model.vo.ADConf;
import com.brimeno.portal.client.remote.IADHandler;
import com.brimeno.zzplayer.conf.DeployConf;

/**
 * 获取应用广告配置
 *
 */
class MainApplication$QueryConfTask extends CompatAsyncTask<Void, Void, ADConf> {
	/**
	 * 应用
	 */
	final MainApplication application;

	/**
	 * 构造方法
	 *
	 * @param application 应用
	 */
	MainApplication$QueryConfTask(MainApplication application) {
		this.application = application;
	}

	@Override
	protected ADConf doInBackground(Void... params) {
		Remoting remoting = new Remoting();
		remoting.setConnectTimeout(5 * 1000).setReadTimeout(2 * 1000);
		IADHandler handler = (IADHandler) remoting.createService(IADHandler.class);
		return DeployConf.adConf.getAdProvider() == 65536 && NetworkUtils.isNetworkAvailable(application) 
				? handler.getADConf(DeployConf.getAppId()) : null;
	}

	@Override
	protected void onPostExecute(ADConf result) {
		if (!isCancelled()) {
			int oldProvider = DeployConf.adConf.getAdProvider();
			if (result != null) {
				DeployConf.adConf = result;
			} else if (oldProvider == 65536) {
				DeployConf.adConf.setAdProvider(5);
			}
			int newProvider = DeployConf.adConf.getAdProvider();
			if (newProvider != 65536 && oldProvider != newProvider
					&& application.adConfChangedListener != null) {
				application.adConfChangedListener.onAdConfRefreshed();
			}
		}
	}
}
