/*
 * Factory that passes a page URL to YouTubeParser.create, which downloads and parses the video's
 * formats before returning the parser.
 */
package com.brimeno.zzplayer.parser;

import com.brimeno.zzplayer.core.ParserFactory;
import com.brimeno.zzplayer.parser.youtube.YouTubeParser;

public class YoutubeParserFactory implements ParserFactory {

	@Override
	public IParser getParser(String videoPageURL) {
		return YouTubeParser.create(videoPageURL);
	}

}
