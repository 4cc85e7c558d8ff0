package com.brimeno.android;

import com.brimeno.android.vo.IVideo;

import java.util.ArrayList;

/**
 * Static state shared by every player instance. finish clears it through reset.
 */
public class VideoPlayerActivity$Playlist {
	public static int sCurrentIndex = 0;
	public static ArrayList sVideos = new ArrayList();

	/** 現在のIVideoを返す */
	public static IVideo getCurrentVideo() {
		if (sCurrentIndex >= 0 && sCurrentIndex < sVideos.size()) {
			return (IVideo) sVideos.get(sCurrentIndex);
		}

		return null;
	}

	/** 次のファイルがあるか */
	public static boolean hasNext() {
		// False for an empty list, since 0 < -1 fails.
		return sCurrentIndex < sVideos.size() - 1;
	}

	public static boolean isLocalVideo(IVideo video) {
		if (video == null) {
			return false;
		}
		String url = video.getUrl();
		if (url != null) {
			// Absolute paths and file or content URIs count as local; anything else, including a
			// null URL, does not.
			if (url.startsWith("/") || url.startsWith("file://")
					|| url.startsWith("content://")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCurrentLocalVideo() {
		return isLocalVideo(getCurrentVideo());
	}

	/** 次のIVideoに移動 */
	public static void moveNext() {
		// Wraps: from the last of 3 entries (index 2) it goes to 0.
		if (sCurrentIndex < sVideos.size() - 1) {
			sCurrentIndex++;
		} else {
			sCurrentIndex = 0;
		}
	}

	/** 前のIVideoに移動 */
	public static void movePrev() {
		if (sCurrentIndex > 0) {
			sCurrentIndex--;
		} else {
			// From index 0 it wraps to the last entry. On an empty list this gives -1, which
			// getCurrentVideo treats as no video.
			sCurrentIndex = sVideos.size() - 1;
		}
	}

	/** 初期化 */
	public static void reset() {
		sCurrentIndex = 0;
		sVideos.clear();
	}
}
