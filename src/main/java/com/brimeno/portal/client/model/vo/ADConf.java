/*
 * Serializable holder for an ad provider code and three provider keys. Values are read and written
 * only through plain getters and setters that check nothing.
 */
package com.brimeno.portal.client.model.vo;

import java.io.Serializable;

public class ADConf implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * An int code whose meanings this class does not define; any value is stored as given.
	 */
	private int adProvider; //切换的广告类型
	private String adMobKey;
	private String adAmazonKey;
	private String adBudizzKey;
	
	public String getAdAmazonKey()
	{
		return adAmazonKey;
	}
	
	public String getAdBudizzKey()
	{
		return adBudizzKey;
	}
	
	public String getAdMobKey()
	{
		return adMobKey;
	}
	
	public int getAdProvider()
	{
		return adProvider;
	}
	
	public void setAdAmazonKey(String adAmazonKey)
	{
		this.adAmazonKey = adAmazonKey;
	}
	
	public void setAdBudizzKey(String adBudizzKey)
	{
		this.adBudizzKey = adBudizzKey;
	}
	
	public void setAdMobKey(String adMobKey)
	{
		this.adMobKey = adMobKey;
	}
	
	public void setAdProvider(int adProvider)
	{
		this.adProvider = adProvider;
	}
}
