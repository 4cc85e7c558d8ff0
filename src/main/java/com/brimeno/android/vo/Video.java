/*
 * Serializable value object behind IVideo; its fields are set through plain setters, and compareTo
 * is its only logic.
 */
package com.brimeno.android.vo;

import java.io.Serializable;

/**
 * A plain video: URL, title, position and time. Newer videos sort first.
 */
public class Video implements IVideo, Serializable {
    private String url;
    private String title;
    private long position;
    private long time;

    @Override
    public int compareTo(Object another) {
        // The arguments are swapped so larger times come first: times 200 and 100 put the 200 one
        // first. Passing anything but an IVideo throws ClassCastException at the cast.
        return Long.compare(((IVideo) another).getTime(), time);
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }
}
