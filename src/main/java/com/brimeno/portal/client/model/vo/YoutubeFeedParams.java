/*
 * Holds the category, feed id, query, time and paging information for one feed request.
 */
package com.brimeno.portal.client.model.vo;

import com.brimeno.core.client.module.vo.PagenateInfo;

public class YoutubeFeedParams
{
	private String category; //种类
	private String feedId; //推送信息id
	private String query; //查询
	private String time; //时间
	private PagenateInfo pageInfo = new PagenateInfo(); //索引信息
	
	public String getCategory()
	{
		return category;
	}
	
	public String getFeedId()
	{
		return feedId;
	}
	
	public PagenateInfo getPageInfo()
	{
		return pageInfo;
	}
	
	public String getQuery()
	{
		return query;
	}
	
	public String getTime()
	{
		return time;
	}
	
	public void setCategory(String category)
	{
		this.category = category;
	}
	
	public void setFeedId(String feedId)
	{
		this.feedId = feedId;
	}
	
	/**
	 * Null is ignored, and the field starts as a new PagenateInfo, so getPageInfo never returns
	 * null; for example, setPageInfo(null) keeps the previous object.
	 */
	public void setPageInfo(PagenateInfo pageInfo)
	{
		if(pageInfo != null)
			this.pageInfo = pageInfo;
	}
	
	public void setQuery(String query)
	{
		this.query = query;
	}
	
	public void setTime(String time)
	{
		this.time = time;
	}
}
