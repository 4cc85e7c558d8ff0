/*
 * Builds the list of downloadable streams for one YouTube video, with create as the entry point
 * that runs every step. It takes the video id from the page URL's v parameter. It then downloads
 * the get_video_info response to get the title, thumbnail and length. Next it downloads the watch
 * page and pulls two stream maps out of its text. Each supported stream becomes a
 * YouTubeMediaFile, one entry is kept per format, and the sorted result is stored in the list that
 * getFormats copies out.
 */
package com.brimeno.zzplayer.parser.youtube;

import android.text.TextUtils;
import android.util.Log;

import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.utils.URLUtils;
import com.brimeno.zzplayer.core.ServerSignatureDecipher;
import com.brimeno.zzplayer.parser.IParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeParser implements IParser {

	private static final String TAG = "YouTubeParser";
	private String videoTitle;
	private String videoId;
	private String videoInfo;
	/**
	 * Filled only at the end of parseStreamMaps, so it stays empty when a step fails or finds
	 * nothing.
	 */
	private ArrayList<YouTubeMediaFile> formats = new ArrayList<YouTubeMediaFile>();

	private void fetchVideoInfo() {
		videoInfo = URLUtils
				.downloadHtml(
						"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36",
						"http://www.youtube.com/", "http://www.youtube.com/get_video_info?&video_id=" + videoId + "&hl=en&gl=US&ptk=vevo&el=detailpage", "").toString();
	}

	/**
	 * The encoded map is parsed before the adaptive map. HashSet.add keeps an existing equal
	 * element, so when both maps list the same format code, the encoded map's entry wins.
	 */
	private void parseStreamMaps(String html, String thumb, long length) {
		String adaptiveMap = "";
		Matcher m = Pattern.compile("\"adaptive_fmts\":\\s\"(.*?)\"").matcher(html);
		// find(1) starts scanning at index 1, and the lazy group stops at the next quote
		// character.
		if (m.find(1)) {
			adaptiveMap = m.group(1);
		}

		String encodedMap = "";
		m = Pattern.compile("\"url_encoded_fmt_stream_map\":\\s\"(.*?)\"").matcher(html);
		if (m.find(1)) {
			encodedMap = m.group(1);
		}

		// With neither map present, nothing is parsed and formats keeps its current contents.
		if (TextUtils.isEmpty(adaptiveMap) && TextUtils.isEmpty(encodedMap))
			return;

		HashSet<YouTubeMediaFile> formatSet = new HashSet<YouTubeMediaFile>();
		parseStreams(formatSet, encodedMap, thumb, length);
		parseStreams(formatSet, adaptiveMap, thumb, length);

		formats.clear();
		formats.addAll(formatSet);
		Collections.sort(formats);
	}

	private void parseStreams(HashSet<YouTubeMediaFile> formatSet, String s, String thumb, long length) {
		// Removing +codecs="..." fragments first stops any comma inside them from splitting one
		// stream in two; the remaining commas separate streams.
		String streams[] = s.replaceAll("\\+codecs=\".*?\"", "").split("[,]");
		for (String stream : streams) {
			// Parameters inside a stream are separated by the literal text backslash-u0026 as it
			// appears in the page source.
			String[] params = stream.split("\\\\u0026");
			boolean isNewFormatUrl = false;
			short format = -1;
			String sig = "";
			String downloadURL = "";
			for (String param : params) {
				// Splitting stops at the first =, so values that contain = stay whole; a
				// recognised key with no = throws when its value is read, and create catches that.
				String[] kvPair = param.split("[=]", 2);
				String key = kvPair[0];
				if ("itag".equals(key)) {
					String str = kvPair[1];
					if ("".equals(str))
						continue;

					format = Short.parseShort(str);
					// An unsupported format discards the whole stream: format is reset to -1 and
					// the remaining parameters are skipped.
					if (!YouTubeMediaFile.isSupport(format)) {
						format = -1;
						break;
					}
				} else if ("url".equals(key)) {
					downloadURL = URLUtils.decodeURIComponent(kvPair[1]);
				} else if ("sig".equals(key)) {
					sig = kvPair[1];
				} else if ("s".equals(key)) {
					// The enciphered s value is turned into a usable signature, and the file is
					// flagged so callers can tell it apart from a stream with a plain sig.
					sig = ServerSignatureDecipher.decipher(kvPair[1]);
					isNewFormatUrl = true;
				}
			}

			// Streams without an itag are dropped as well, and an empty signature adds nothing to
			// the URL.
			if (format != -1) {
				downloadURL += TextUtils.isEmpty(sig) ? "" : ("&signature=" + sig);
				YouTubeMediaFile f = new YouTubeMediaFile(downloadURL, videoTitle, format);
				f.setThumbnail(thumb);
				f.setLength(length);
				f.setSignature(isNewFormatUrl);
				formatSet.add(f);
			}
		}
	}

	private void parseVideoInfo() {
		// Reads the get_video_info response as a query string; without a title, the watch page is
		// never fetched and formats stays empty.
		Map<String, String[]> vInfo = URLUtils.parseQueryString(videoInfo);
		// no title, skip it.
		String[] title = vInfo.get("title");
		if (title == null || title.length < 1)
			return;

		String thumb = "";
		String str[] = vInfo.get("thumbnail_url");
		if (str != null && str.length > 0)
			thumb = str[0];

		long length = 0;
		str = vInfo.get("length_seconds");
		if (str != null && str.length > 0)
			length = Long.parseLong(str[0]);

		// strip characters that are invalid in file paths
		videoTitle = FileUtils.processPathChar(title[0]);

		String html = URLUtils
				.downloadHtml(
						"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36",
						"http://www.youtube.com/", getPageUrl(), "").toString();
		if (!"".equals(html))
			parseStreamMaps(html, thumb, length);
	}

	/**
	 * Returns a parser even on failure. With no v parameter, or when any download or parse step
	 * throws, the exception is logged and getFormats yields an empty array, because formats is
	 * only filled once parsing completes.
	 */
	public static YouTubeParser create(String videoPageUrl) {
		YouTubeParser f = new YouTubeParser();
		Map<String, String[]> params = URLUtils.parseQueryString(videoPageUrl);
		String[] s = params.get("v");
		if (s == null || s.length < 1)
			return f;
		f.videoId = s[0];
		try {
			f.fetchVideoInfo();
			f.parseVideoInfo();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return f;
	}

	@Override
	public YouTubeMediaFile[] getFormats() {
		// Copies the sorted list into a new array on each call.
		return formats.toArray(new YouTubeMediaFile[] {});
	}

	public String getPageUrl() {
		return "http://www.youtube.com/watch?v=" + videoId;
	}

	public String getVideoTitle() {
		return videoTitle;
	}
}
