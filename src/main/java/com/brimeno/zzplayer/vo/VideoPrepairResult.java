/*
 * Bundles an IVideo, a long seek value and an error string in public mutable fields, with no
 * logic.
 */
package com.brimeno.zzplayer.vo;

import com.brimeno.android.vo.IVideo;

public class VideoPrepairResult {
    public IVideo mVideo;
    public long mSeekMsec;
    public String mError;
}
