package com.brimeno.zzplayer.parser.youtube;

public enum YouTubeVideoType {
    // Mobile files are videos with 3GP format
    Mobile,
    // MP4 files are videos with MP4 format
    MP4,
    /**
     * getVideoFormat never returns this value.
     */
    AAC,
    // Unknown file type
    Unknown,
}
