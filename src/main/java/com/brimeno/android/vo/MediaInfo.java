/*
 * Holds a media store video's fields on top of Video's URL, title, position and time. Its setters
 * only store values, except the one for the content URL.
 */
package com.brimeno.android.vo;

/**
 * A video row of the system media store: id, content URL, file path, MIME type, resolution and
 * duration in seconds.
 */
public class MediaInfo extends Video {
    private int id;
    private String contentUrl;
    private String dataPath;
    private String mimeType;
    private String resolution;
    private long duration;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        // The content URL also becomes the video's URL, so anything using it through IVideo plays
        // it; a later setUrl can make the two differ.
        setUrl(contentUrl);
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
