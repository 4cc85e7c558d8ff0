/*
 * Holds the string values used as standard feed ids, category filters and time ranges in feed
 * request URLs, along with arrays that list each group for iteration.
 */
package com.brimeno.zzplayer.ytb.feeds;

/**
 * Feed Types
 * 
 */
public interface YoutubeFeedsType {
	
	
	/**
	 * Feed ids like this one go into the URL path after standardfeeds, so they must match the
	 * service's feed names exactly.
	 */
	public static final String STANDARD_FEED_TOP_FAVORITES = "top_favorites";

	public static final String STANDARD_FEED_MOST_POPULAR = "most_popular";

	public static final String STANDARD_FEED_MOST_DISCUSSED = "most_discussed";

	public static final String STANDARD_FEED_MOST_RECENT = "most_recent";

	public static final String STANDARD_FEED_MOST_RESPONDED = "most_responded";

	public static final String STANDARD_FEED_RECENTLY_FEATURED = "recently_featured";

	public static final String STANDARD_FEED_WATCH_ON_MOBILE = "watch_on_mobile";

	public static final String STANDARD_FEED_MOST_VIEWED = "most_viewed";

	public static final String STANDARD_FEED_TOP_RATED = "top_rated";

	// get category
	public static final String CATEGORY_AUTOS = "Autos";
	/**
	 * Categories are appended as &category= without encoding, so each value is a single plain
	 * word.
	 */
	public static final String CATEGORY_COMEDY = "Comedy";
	public static final String CATEGORY_ENTERTAINMENT = "Entertainment";
	public static final String CATEGORY_FILM = "Film";
	public static final String CATEGORY_GAMING = "Gaming";
	public static final String CATEGORY_HOWTO = "Howto";
	public static final String CATEGORY_NONPROFITS = "Nonprofits";
	public static final String CATEGORY_PEOPLE = "People";
	public static final String CATEGORY_PETS = "Pets";
	public static final String CATEGORY_SCIENCE = "Science";
	public static final String CATEGORY_TRAVEL = "Travel";

	// get time released
	public static final String TIME_TODAY = "today";
	public static final String TIME_THIS_WEEK = "this_week";
	/**
	 * Time values reach only standard feed URLs as &time=; the search URL builder never reads the
	 * time.
	 */
	public static final String TIME_THIS_MONTH = "this_month";
	public static final String TIME_ALL = "all_time";

	/**
	 * Lists all nine feed constants, in an order different from their declaration, with
	 * most_viewed first.
	 */
	public static final String[] ALL_FEED_IDS = { STANDARD_FEED_MOST_VIEWED,
			STANDARD_FEED_MOST_POPULAR, STANDARD_FEED_TOP_RATED,
			STANDARD_FEED_TOP_FAVORITES, STANDARD_FEED_MOST_RECENT,
			STANDARD_FEED_MOST_DISCUSSED, STANDARD_FEED_MOST_RESPONDED,
			STANDARD_FEED_RECENTLY_FEATURED, STANDARD_FEED_WATCH_ON_MOBILE

	};

	/**
	 * The four time ranges run from the narrowest, today, to all_time.
	 */
	public static final String[] ALL_TIMES = { TIME_TODAY, TIME_THIS_WEEK,
			TIME_THIS_MONTH, TIME_ALL };

	/**
	 * Lists all eleven category constants in their declaration order.
	 */
	public static final String[] ALL_CATEGORIES = { CATEGORY_AUTOS,
			CATEGORY_COMEDY, CATEGORY_ENTERTAINMENT, CATEGORY_FILM,
			CATEGORY_GAMING, CATEGORY_HOWTO, CATEGORY_NONPROFITS,
			CATEGORY_PEOPLE, CATEGORY_PETS, CATEGORY_SCIENCE, CATEGORY_TRAVEL

	};

}
