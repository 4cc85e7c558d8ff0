/*
 * Resolves a stream video's URL into one playable media file and reports it to a Handler.
 * selectFormat takes the context, handler and video from the task params, looks up the parsed
 * formats in a static cache shared by all tasks or parses them, and picks one by the quality
 * setting. onPostExecute passes that pick to deliverResult, which builds a VideoPrepairResult and
 * posts it as msg_video_prepared. normalizeTube is a separate static helper that rewrites
 * youtube.com links to one mobile watch URL.
 */
package com.brimeno.zzplayer.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.utils.URLUtils;
import com.brimeno.android.vo.IVideo;
import com.brimeno.android.vo.Video;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.conf.SettingsConf;
import com.brimeno.zzplayer.data.PlayerDB;
import com.brimeno.zzplayer.parser.YoutubeParserFactory;
import com.brimeno.zzplayer.parser.youtube.YouTubeMediaFile;
import com.brimeno.zzplayer.vo.VideoPrepairResult;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class VideoParseTask extends CompatAsyncTask {
	/**
	 * Video URLs in the order their formats were cached, used to choose which cache entry to drop.
	 */
	private static final Queue recentUrls = new LinkedList();
	/**
	 * Maps a video URL to its parsed format array; being static, it is shared by every task.
	 */
	private static final HashMap cache = new HashMap();
	private Context context;
	private Handler handler;
	private IVideo video;
	private long seekMsec;

	public VideoParseTask(long seekMsec) {
		this.seekMsec = seekMsec;
	}

	/**
	 * Returns null for URLs without ".youtube.com", the URL unchanged when it has no query or no v
	 * parameter, else the mobile watch URL for the first v value.
	 */
	public static String normalizeTube(String url) {
		if (!url.contains(".youtube.com"))
			return null;
		int n = url.indexOf('?');
		if (n < 0)
			return url;
		String query = url.substring(n + 1);
		// Skips past a nested "/watch?" (7 characters) so the v parameter inside it is the one
		// parsed.
		n = query.indexOf("/watch?");
		if (n >= 0) {
			query = query.substring(n + 7);
		}
		String[] videoIds = (String[]) URLUtils.parseQueryString(query).get("v");
		if (videoIds != null && videoIds.length > 0) {
			return "http://m.youtube.com/watch?v=" + videoIds[0];
		} else {
			return url;
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return selectFormat(params);
	}

	protected void deliverResult(YouTubeMediaFile mediaFile) {
		// Nothing is posted when the task was cancelled or selectFormat never set the context and
		// handler.
		if (isCancelled() || this.context == null || this.handler == null)
			return;
		VideoPrepairResult result = new VideoPrepairResult();
		if (mediaFile == null) {
			result.mError = "Network error";
		} else {
			// A changed title is written to the stored video and to PlayerDB, keyed by the
			// original URL.
			if (!TextUtils.equals(this.video.getTitle(), mediaFile.getTitle())) {
				this.video.setTitle(mediaFile.getTitle());
				PlayerDB.updateStreamVideoTitle(this.context,
						this.video.getUrl(), this.video.getTitle());
			}
			// The result is a copy that keeps position, time and title but carries the resolved
			// media URL.
			Video video = new Video();
			video.setPosition(this.video.getPosition());
			video.setUrl(mediaFile.getUrl());
			video.setTime(this.video.getTime());
			video.setTitle(this.video.getTitle());
			result.mVideo = video;
			result.mSeekMsec = this.seekMsec;
		}
		Message message = this.handler.obtainMessage(
				R.id.msg_video_prepared, result);
		this.handler.sendMessage(message);

	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((YouTubeMediaFile) obj);
	}

	protected YouTubeMediaFile selectFormat(Object... params) {
		// params must hold a Context, a Handler and an IVideo in that order.
		this.context = ((Context) params[0]);
		this.handler = ((Handler) params[1]);
		this.video = ((IVideo) params[2]);
		YouTubeMediaFile[] formats = (YouTubeMediaFile[]) cache
				.get(this.video.getUrl());
		if (formats == null) {
			formats = (new YoutubeParserFactory())
					.getParser(this.video.getUrl()).getFormats();
			// Empty results are not cached, so a later call for the same URL parses again.
			if (formats.length > 0) {
				cache.put(this.video.getUrl(), formats);
				recentUrls.add(this.video.getUrl());
			}
		} else {
			// Once more than five URLs are cached, a cache hit drops the oldest queued URL.
			if (cache.size() > 5) {
				String oldestUrl = (String) recentUrls.poll();
				if (oldestUrl != null) {
					cache.remove(oldestUrl);
				}
			}
		}
		if (formats.length < 1) {
			return null;
		}
		// Index from the quality setting: with 5 formats, medium gives 5/2 = 2, low gives 4, any
		// other setting gives 0.
		int n = formats.length;
		String quality = new SettingsConf(context).getYtbQuality();
		if (SettingsConf.YTB_QUALITY_MEDIUM.equals(quality)) {
			n = n / 2;
		} else if (SettingsConf.YTB_QUALITY_LOW.equals(quality)) {
			n = n - 1;
		} else {
			n = 0;
		}
		return formats[n];
	}
}
