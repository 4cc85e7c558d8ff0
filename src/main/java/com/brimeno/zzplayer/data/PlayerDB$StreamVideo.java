package com.brimeno.zzplayer.data;

import android.net.Uri;

import com.brimeno.android.vo.IVideo;

import java.io.Serializable;

/**
 * StreamVideo for remote videos.
 *
 */
public class PlayerDB$StreamVideo implements IVideo, Serializable {

	// newer videos sort first
	public int compareTo(IVideo another) {
		Long longThis = Long.valueOf(getTime());
		Long longOther = Long.valueOf(another.getTime());
		int i = longOther.compareTo(longThis);
		return i;
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException for anything that is not an IVideo.
		return compareTo((IVideo) another);
	}

	public long getDateToken() {
		return dateToken;
	}

	public long getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see com.brimeno.android.vo.IVideo#getPosition()
	 */
	@Override
	public long getPosition() {
		return position;
	}

	/* (non-Javadoc)
	 * @see com.brimeno.android.vo.IVideo#getTime()
	 */
	@Override
	public long getTime() {
		// Sorting uses the date token, since this is what compareTo reads.
		return dateToken;
	}

	/* (non-Javadoc)
	 * @see com.brimeno.android.vo.IVideo#getTitle()
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/* (non-Javadoc)
	 * @see com.brimeno.android.vo.IVideo#getUrl()
	 */
	@Override
	public String getUrl() {
		return url;
	}

	public void setDateToken(long dateToken) {
		this.dateToken = dateToken;
	}

	public void setId(long id) {
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see com.brimeno.android.vo.IVideo#setPosition(long)
	 */
	@Override
	public void setPosition(long position) {
		this.position = position;
	}

	/* (non-Javadoc)
	 * @see com.brimeno.android.vo.IVideo#setTitle(java.lang.String)
	 */
	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/* (non-Javadoc)
	 * @see com.brimeno.android.vo.IVideo#setUrl(java.lang.String)
	 */
	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	public static final Uri CONTENT_URI = Uri.parse("content://com.brimeno.zzplayer.providers.StreamVideoContentProvider");
	public static final String COL_DATE_TOKEN = "date_token";
	/**
	 * The implicit SQLite rowid. stream_video declares no id column, so new ids come from the
	 * insert URI.
	 */
	public static final String COL_ID = "rowid";
	public static final String COL_POSITION = "position";
	public static final String COL_TITLE = "title";
	public static final String COL_URL = "url";
	public static final String TABLE_NAME = "stream_video";
	private long id;
	private String url;
	private String title;
	private long dateToken;
	private long position;
}
