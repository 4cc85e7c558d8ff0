/*
 * Extends Video with four values (uid, type, duration, thumbnail) that plain setters store and
 * getters return. The @Override marks show that Video or IFavoritable declares those getters, so
 * this class supplies their values, which stay null or 0 until set.
 */
package com.brimeno.zzplayer.vo;

import com.brimeno.android.vo.Video;
import com.brimeno.portal.client.model.vo.IFavoritable;

public class FavoriteVideo  extends Video implements IFavoritable{
    private String uid;
    private String type;
    private long duration;
    private String thumbnail;

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getUid() {
        return uid;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
