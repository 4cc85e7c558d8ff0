package com.brimeno.android.vo;

/**
 * A playable video: its URL, title, saved position and time. Lists sort it with compareTo.
 */
public interface IVideo extends Comparable {

    long getPosition();

    long getTime();

    String getTitle();

    String getUrl();

    void setPosition(long position);

    void setTitle(String title);

    void setUrl(String url);
}
