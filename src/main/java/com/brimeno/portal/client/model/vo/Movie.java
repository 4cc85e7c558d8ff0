/*
 * Describes an online video that can be favorited, sorted and resumed from a stored position. Its
 * URL is built from the video id on the first request and then cached, so getUrl and getItemUrl
 * return the same value. Against another Movie, sorting puts the higher view count first; against
 * any other IVideo it compares the time values of both items.
 */
package com.brimeno.portal.client.model.vo;

import com.brimeno.android.vo.IVideo;

import java.io.Serializable;

public class Movie implements IFavoritable, Serializable
{
	private static final long serialVersionUID = 1L;

	private long duration; //时长
	
	private long position; //播放位置

	private String thumbnail; //缩略图

	private String title; //标题

	private String url; //网址

	private String videoId; //id

	private int viewCount; //观看次数
	
	//按时间倒序排列
	public int compareTo(IVideo movie)
	{
		// Arguments are swapped so the larger time sorts first, giving descending order. Two movies
		// compare by view count alone, since the clock may move between their two getTime calls.
		if(movie instanceof Movie)
			return Integer.valueOf(((Movie)movie).viewCount).compareTo(Integer.valueOf(this.viewCount));
		return Long.valueOf(movie.getTime()).compareTo(Long.valueOf(this.getTime()));
	}

	/**
	 * The argument must be an IVideo, or the cast throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareTo((IVideo)another);
	}
	
	public long getDuration()
	{
		return this.duration;
	}

	/**
	 * A url stored through setUrl takes priority. Otherwise the first call builds the URL from
	 * videoId, and later calls return that cached string even if videoId changes afterwards.
	 */
	public String getItemUrl()
	{
		if(this.url != null)
			return this.url;
		
		this.url = "http://m.youtube.com/watch?v=" + videoId;
		return this.url;
	}

	@Override
	public long getPosition() 
	{
		return position;
	}

	public String getThumbnail()
	{
		return this.thumbnail;
	}

	//以当前时间加上观看次数作为排序用的时间
	@Override
	public long getTime()
	{
		return System.currentTimeMillis() + viewCount;
	}

	public String getTitle()
	{
		return this.title;
	}

	@Override
	public String getType() 
	{
		// Always returns "online", whatever the fields hold.
		return IFavoritable.FAVORITE_TYPE_ONLINE;
	}

	@Override
	public String getUid() 
	{
		return this.videoId;
	}

	@Override
	public String getUrl()
	{
		return this.getItemUrl();
	}

	public String getVideoId()
	{
		return this.videoId;
	}

	public int getViewCount()
	{
		return this.viewCount;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setPosition(long position) 
	{
		this.position = position;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	@Override
	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setVideoId(String videoId)
	{
		this.videoId = videoId;
	}

	public void setViewCount(int viewCount) 
	{
		this.viewCount = viewCount;
	}
}
