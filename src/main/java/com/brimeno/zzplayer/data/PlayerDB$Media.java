package com.brimeno.zzplayer.data;

import android.net.Uri;

import com.brimeno.android.vo.IVideo;
import com.brimeno.portal.client.model.vo.IFavoritable;

import java.io.Serializable;

/**
 * A local video row of the media FTS3 table: data holds the file path and id is the table rowid.
 */
public class PlayerDB$Media implements IFavoritable, Serializable {

    // newer videos sort first
    public int compareTo(IVideo another) {
		Long longThis = Long.valueOf(getTime());
		Long longOther = Long.valueOf(another.getTime());
        // Example: this at 100 and other at 200 gives a positive result, so this sorts after the
        // newer other.
        int i = longOther.compareTo(longThis);
        return i;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for anything that is not an IVideo.
        return compareTo((IVideo) another);
    }

    public String getData() {
        return data;
    }

    public long getDateToken() {
        return dateToken;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public String getFolder() {
        return folder;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getPosition() {
        return position;
    }

    public String getResolution() {
        // Returns "" when either side is below 1, otherwise for example "1280 x 720".
        if ((width < 1) || (height < 1)) {
            return "";
        }
        String resolution = (width + " x " + height);
        return resolution;
    }

    public long getSize() {
        return size;
    }

    public String getThumbId() {
        return thumbId;
    }

    /* (non-Javadoc)
     * @see com.brimeno.android.vo.IVideo#getThumbnail()
     */
    @Override
    public String getThumbnail() {
        // Returns the thumb id key, not an image path.
        return thumbId;
    }

    @Override
    public long getTime() {
        return dateToken;
    }

    /* (non-Javadoc)
     * @see com.brimeno.android.vo.IVideo#getTitle()
     */
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getType() {
        return "local";
    }

    @Override
    public String getUid() {
        // The rowid as text.
        return this.id + "";
    }

    @Override
    public String getUrl() {
        return "file://" + data;
    }

    public int getWidth() {
        return width;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDateToken(long dateToken) {
        this.dateToken = dateToken;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setThumbId(String thumbId) {
        this.thumbId = thumbId;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setUrl(String url) {
        String path;
        if (url.startsWith("file://")) {
            path = url.substring("file://".length());
        } else {
            path = url;
        }
        this.data = path;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.brimeno.zzplayer.providers.MediaContentProvider");
    public static final String COL_DATA = "data";
    public static final String COL_DATE_TOKEN = "date_token";
    public static final String COL_DURATION = "duration";
    public static final String COL_FILE_SIZE = "file_size";
    public static final String COL_FOLDER = "folder";
    public static final String COL_FOLDER_NAME = "folder_name";
    public static final String COL_HEIGHT = "height";
    /**
     * rowid is the implicit FTS3 row id, because the table declares no id column.
     */
    public static final String COL_ID = "rowid";
    public static final String COL_IS_VALID = "is_valid";
    public static final String COL_MIME_TYPE = "mime_type";
    public static final String COL_POSITION = "position";
    public static final String COL_THUMB_ID = "thumb_id";
    public static final String COL_TITLE = "title";
    public static final String COL_WIDTH = "width";
    public static final String TABLE_NAME = "media";
	private long id;
	private String folder;
	private String folderName;
	private String title;
	private String thumbId;
	private long duration;
	private long position;
	private long size;
	private int width;
	private int height;
	private String mimeType;
	private long dateToken;
	private String data;
}
