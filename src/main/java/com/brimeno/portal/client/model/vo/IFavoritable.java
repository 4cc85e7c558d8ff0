/*
 * Extends IVideo with a duration, a thumbnail, a uid and a type; the string constants are the type
 * values "online", "local" and "all".
 */
package com.brimeno.portal.client.model.vo;

import com.brimeno.android.vo.IVideo;

public interface IFavoritable extends IVideo
{
	public static String FAVORITE_TYPE_ONLINE = "online";
	public static String FAVORITE_TYPE_LOCAL = "local";
	public static String FAVORITE_TYPE_ALL = "all";
	
	public long getDuration();
	
	public String getThumbnail();
	
	public String getType();
	
	public String getUid();
}
