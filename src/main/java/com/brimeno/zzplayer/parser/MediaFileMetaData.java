/*
 * Serializable base class for a media file's title, download URL, size, length and thumbnail, with
 * plain getters and setters. Subclasses supply the file extension and quality text. The size and
 * length descriptions are built from the raw numbers by NumberUtils on each call.
 */
package com.brimeno.zzplayer.parser;

import com.brimeno.android.utils.NumberUtils;

import java.io.Serializable;

public abstract class MediaFileMetaData implements Serializable {

    protected String title;
    protected String url;
    protected long size;
    /**
     * YouTubeParser sets this from the length_seconds value, so for those files it holds seconds,
     * or 0 when that value is absent.
     */
    protected long length;
    protected String thumbnail;

    public abstract String getFileExt();

    public long getLength() {
        return length;
    }

    public String getLengthDesc() {
        return NumberUtils.getLengthDesc(length);
    }

    public abstract String getQuality();

    public long getSize() {
        return size;
    }

    public String getSizeDesc() {
        return NumberUtils.getSizeDesc(size);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
