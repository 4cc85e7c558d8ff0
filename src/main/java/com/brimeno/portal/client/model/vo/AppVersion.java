/*
 * Serializable bean for the result of a version check: whether an upgrade is needed and whether it
 * can be downloaded, a prompt message, a version code and name, and a download URL. Setters store
 * values unchecked, so the two flags are independent of each other and the strings may be null.
 */
package com.brimeno.portal.client.model.vo;

import java.io.Serializable;

public class AppVersion implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * This flag and needUpgrade default to false until a setter runs.
	 */
	private boolean canDownload; //是否能下载更新
	private boolean needUpgrade; //是否需要升级
	private String promptMsg; //提示信息
	private int versionCode; //版本号
	private String versionName; //版本名
	private String downloadUrl; //下载地址
	
	public String getDownloadUrl()
	{
		return downloadUrl;
	}
	
	public String getPromptMsg()
	{
		return promptMsg;
	}
	
	public int getVersionCode()
	{
		return versionCode;
	}
	
	public String getVersionName()
	{
		return versionName;
	}
	
	public boolean isCanDownload()
	{
		return canDownload;
	}
	
	public boolean isNeedUpgrade()
	{
		return needUpgrade;
	}
	
	public void setCanDownload(boolean canDownload)
	{
		this.canDownload = canDownload;
	}
	
	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}
	
	public void setNeedUpgrade(boolean needUpgrade)
	{
		this.needUpgrade = needUpgrade;
	}

	public void setPromptMsg(String promptMsg)
	{
		this.promptMsg = promptMsg;
	}
	
	public void setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
	}
	
	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}
}
