/*
 * Fetches video lists and single video entries from the YouTube GData JSON API and turns them into
 * MovieItems and Movie objects. The public methods build a request URL from a video id or from
 * YoutubeFeedParams (paging, query, category, time) and pass it to searchWithUrl for feeds or
 * getSingleVideo for one entry. Both download the text with a fixed browser user agent, parse it
 * with JSONTokener and hand each entry object to parseMovieEntry, which yields null for entries
 * without a video id. The class keeps no state and cannot be instantiated.
 */
package com.brimeno.zzplayer.ytb.feeds;

import android.text.TextUtils;

import com.brimeno.android.utils.NumberUtils;
import com.brimeno.android.utils.URLUtils;
import com.brimeno.core.client.module.vo.PagenateInfo;
import com.brimeno.core.client.module.vo.PagenateSupport;
import com.brimeno.portal.client.model.vo.Movie;
import com.brimeno.portal.client.model.vo.MovieItems;
import com.brimeno.portal.client.model.vo.YoutubeFeedParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class YouTubeFeedsBO {

	private YouTubeFeedsBO() {
	}

	/**
	 * List feeds of related videos
	 * 
	 * @param videoId
	 * @param pageInfo
	 * @return
	 * @throws JSONException 
	 */
	public static final MovieItems listRelated(String videoId,
			PagenateInfo pageInfo) throws JSONException {
		// The page size fills max-results and the page start fills start-index, so a PagenateInfo
		// with size 20 and start 21 asks for the second page of twenty.
		String url = String
				.format("http://gdata.youtube.com/feeds/api/videos/%s/related?v=2&alt=json&max-results=%d&start-index=%d",
						videoId, pageInfo.getPageSize(), pageInfo.getStart());

		
		return searchWithUrl(url);
	}

	/**
	 * Search Movie
	 * 
	 * @param params
	 * @return
	 * @throws JSONException 
	 */
	public static MovieItems searchVideoFeeds(YoutubeFeedParams params) throws JSONException {
		return searchWithUrl(buildSearchUrl(params));
	}

	/**
	 * Fetch standard feeds
	 * 
	 * @param params
	 * @return
	 * @throws JSONException 
	 */
	public static MovieItems getStandardFeeds(YoutubeFeedParams params) throws JSONException {
		return searchWithUrl(buildStandardFeedUrl(params));
	}

	/**
	 * Build standard feed url
	 * 
	 * @param params
	 * @return
	 */
	private static String buildStandardFeedUrl(YoutubeFeedParams params) {
		String feedId = params.getFeedId();
		PagenateInfo pageInfo = params.getPageInfo();
		String time = params.getTime();
		String category = params.getCategory();

		// The feed id becomes the path segment after standardfeeds, and the time and category
		// filters are appended only when non-empty, so an unset filter leaves the parameter out
		// entirely.
		String url = String
				.format("http://gdata.youtube.com/feeds/api/standardfeeds/%s/?v=2&alt=json&max-results=%d&start-index=%d",
						feedId, pageInfo.getPageSize(), pageInfo.getStart());

		if (!TextUtils.isEmpty(time)) {
			url += "&time=" + time;
		}

		if (!TextUtils.isEmpty(category)) {
			url += "&category=" + category;
		}

		return url;
	}

	/**
	 * Build movie search url
	 * 
	 * @param params
	 * @return
	 */
	private static String buildSearchUrl(YoutubeFeedParams params) {

		PagenateInfo pageInfo = params.getPageInfo();
		String keyword = params.getQuery();
		String category = params.getCategory();

		String url = String
				.format("http://gdata.youtube.com/feeds/api/videos?v=2&alt=json&max-results=%d&start-index=%d",
						pageInfo.getPageSize(), pageInfo.getStart());

		// Only the keyword is URL-encoded; the category is appended as given, so it must already
		// be safe inside a query string.
		if (!TextUtils.isEmpty(keyword)) {
			url += "&q=" + URLUtils.encodeURIComponent(keyword);
		}

		if (!TextUtils.isEmpty(category)) {
			url += "&category=" + category;
		}

		return url;
	}

	/**
	 * Get video info by id
	 * 
	 * @param videoId
	 * @return
	 * @throws JSONException 
	 */
	public static final Movie getSingle(String videoId) throws JSONException {
		// The id is concatenated into the path unencoded and the entry is fetched through
		// getSingleVideo.
		String url = "http://gdata.youtube.com/feeds/api/videos/" + videoId
				+ "?v=2&alt=json";

		return getSingleVideo(url);
	}

	/**
	 * Downloads a single video entry from the given url and parses it.
	 * 
	 * @param url
	 * @return
	 * @throws JSONException 
	 */
	public static final Movie getSingleVideo(String url) throws JSONException {
		// Stays null when the download is empty or the root has no entry object, so callers must
		// handle a null Movie.
		Movie video = null;

		String content = URLUtils.downloadHtml("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36",
				"", url, "")
				.toString();

		if (!TextUtils.isEmpty(content)) {
			// A single-video response wraps its one entry under the key entry, which is parsed the
			// same way as each element of a feed.
			JSONObject obj = (JSONObject) new JSONTokener(content).nextValue();

			if (!obj.isNull("entry")) {
				JSONObject jsonObject = obj.getJSONObject("entry");
				video = parseMovieEntry(jsonObject);
			}
		}

		return video;
	}

	/**
	 * Downloads a video feed from the given url and parses its entries.
	 * 
	 * @param url
	 * @return
	 * @throws JSONException 
	 */
	public static final MovieItems searchWithUrl(String url) throws JSONException {

		// Null only when the download is empty; any parsed response gives a MovieItems object,
		// possibly with no items.
		MovieItems videos = null;

		String content = URLUtils.downloadHtml("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36",
				"", url, "")
				.toString();

		if (!TextUtils.isEmpty(content)) {
			videos = new MovieItems();
			PagenateSupport pagenate = videos.getPagenate();

			Object object = new JSONTokener(content).nextValue();

			if (object instanceof JSONObject) {
				JSONObject rootObj = (JSONObject) object;

				// getJSONObject and getJSONArray throw JSONException when a key is absent, and
				// that exception reaches the caller instead of an empty list.
				JSONObject jsonFeed = rootObj.getJSONObject("feed");
				if (jsonFeed != null) {
					JSONObject totalResultsObj = jsonFeed
							.getJSONObject("openSearch$totalResults");

					if (totalResultsObj != null) {
						// A null $t gives a total of 0, and a total below 1 skips the entry array,
						// so a response reporting 0 results yields an empty list.
						pagenate.setTotalCount(totalResultsObj.isNull("$t") ? 0
								: totalResultsObj.getInt("$t"));

						if (pagenate.getTotalCount() >= 1) { // must have
																// result
							JSONArray jsonVideos = jsonFeed
									.getJSONArray("entry");
							if (jsonVideos != null) {
								for (int i = 0; i < jsonVideos.length(); i++) {

									Movie movie = parseMovieEntry(jsonVideos
											.getJSONObject(i));
									// Entries without a usable video id come back as null and are
									// dropped, so the item count can be lower than the entries
									// received.
									if (movie != null) {
										videos.getItems().add(movie);
									}

								}
							}
						}
					}
				}
			}
		}

		return videos;
	}

	/**
	 * Builds a Movie only when media$group holds a non-empty yt$videoid value; every other field
	 * is optional and fills in only if present.
	 */
	private static Movie parseMovieEntry(JSONObject jsonMovie)
			throws JSONException {
		Movie movie = null;
		if (!jsonMovie.isNull("media$group")) {
			JSONObject mediaObj = jsonMovie.getJSONObject("media$group");
			JSONObject vidIdObj = mediaObj.optJSONObject("yt$videoid");
			if (vidIdObj != null) {
				if (!vidIdObj.isNull("$t")) {
					String videoId = vidIdObj.getString("$t");
					if (!TextUtils.isEmpty(videoId)) {
						movie = new Movie();
						movie.setVideoId(videoId);

						if (!jsonMovie.isNull("title")) {
							JSONObject vtObj = jsonMovie
									.getJSONObject("title");
							movie.setTitle(vtObj.isNull("$t") ? ""
									: vtObj.getString("$t"));
						}

						JSONObject durationObj = mediaObj
								.optJSONObject("yt$duration");
						// A missing duration or a null seconds value gives 0. For example "213" becomes
						// 213L, and text that won't parse falls back to the 0L passed in.
						String seconds = durationObj != null ? (durationObj
								.isNull("seconds") ? "0" : durationObj
								.getString("seconds")) : "";
						movie.setDuration(NumberUtils.parseLong(seconds, 0L));

						// A missing thumbnail list becomes an empty array, and isNull(0) on an
						// empty array is true, so no thumbnail is set; otherwise only the first
						// thumbnail's url is used.
						JSONArray thumbs = mediaObj.isNull("media$thumbnail") ? new JSONArray()
								: mediaObj.getJSONArray("media$thumbnail");
						if (!thumbs.isNull(0)) {
							JSONObject thumbObj = thumbs.getJSONObject(0);
							movie.setThumbnail(thumbObj.isNull("url") ? ""
									: thumbObj.getString("url"));
						}

						if (!jsonMovie.isNull("yt$statistics")) {
							JSONObject statsObj = jsonMovie
									.getJSONObject("yt$statistics");
							// A null count reads as "0", and text that won't parse falls back to
							// 0, so "1500" gives 1500 and "abc" gives 0.
							String vCount = statsObj.isNull("viewCount") ? "0"
									: statsObj.getString("viewCount");
							movie.setViewCount(NumberUtils
									.parseInt(vCount, 0));
						}

						// The entry title wins; media$title is read only when the entry title is
						// missing or empty.
						if (TextUtils.isEmpty(movie.getTitle())) { // get from
																	// media
																	// title
							if (!mediaObj.isNull("media$title")) {
								JSONObject vtObj = mediaObj
										.getJSONObject("media$title");
								movie.setTitle(vtObj.isNull("$t") ? ""
										: vtObj.getString("$t"));
							}
						}
					}
				}
			}
		}
		return movie;
	}

}
