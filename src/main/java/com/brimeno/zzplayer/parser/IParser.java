/*
 * Contract for objects that return the media formats they found for a video.
 */
package com.brimeno.zzplayer.parser;

import com.brimeno.zzplayer.parser.youtube.YouTubeMediaFile;

public interface IParser {
	public YouTubeMediaFile[] getFormats();
}
