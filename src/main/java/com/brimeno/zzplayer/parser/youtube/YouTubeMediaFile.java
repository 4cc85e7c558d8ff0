/*
 * Represents one downloadable stream of a YouTube video, keyed by its itag format code. That code
 * drives the stream's sort rank, file extension, quality label and video type. Files sort by a
 * fixed rank table, so the preferred format comes first. Equality and hashing use only the format
 * code, so a set keeps one file per format.
 */
package com.brimeno.zzplayer.parser.youtube;

import android.util.SparseIntArray;

import com.brimeno.zzplayer.parser.MediaFileMetaData;

public class YouTubeMediaFile extends MediaFileMetaData implements Comparable {

	/**
	 * Sort rank for each supported format code, where lower ranks sort first; isSupport checks
	 * whether a code is present here.
	 */
	private static SparseIntArray itagRanks = new SparseIntArray();

	static {
		itagRanks.put(38, 1);
		itagRanks.put(37, 2);
		itagRanks.put(22, 3);
		itagRanks.put(120, 4);
		itagRanks.put(82, 5);
		itagRanks.put(83, 6);
		itagRanks.put(84, 7);
		itagRanks.put(85, 8);
		itagRanks.put(18, 9);
		itagRanks.put(13, 10);
		itagRanks.put(17, 11);
		itagRanks.put(36, 12);
	}

	public static boolean isSupport(int format) {
		return itagRanks.indexOfKey(format) >= 0;
	}

	private boolean signature;
	private int formatCode;

	public YouTubeMediaFile(String urlStr, String title, short format) {
		this.url = urlStr;
		this.title = title;
		this.formatCode = format;
	}

	/**
	 * Returns a negative value when this file ranks before the other. Codes missing from the table
	 * get 0, so they sort before every ranked code. Example: 38 (rank 1) against 18 (rank 9) gives
	 * 1 - 9 = -8, so 38 comes first. A null other counts as smaller.
	 */
	public int compareTo(YouTubeMediaFile another) {
		if (another == null)
			return 1;
		return itagRanks.get(formatCode, 0) - itagRanks.get(another.formatCode, 0);
	}

	@Override
	public int compareTo(Object f) {
		return compareTo((YouTubeMediaFile) f);
	}

	/**
	 * URL, title and signature are ignored, so two streams with the same format code are equal;
	 * YouTubeParser's HashSet relies on this to keep one file per format.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		YouTubeMediaFile other = (YouTubeMediaFile) obj;
		if (formatCode != other.formatCode)
			return false;
		return true;
	}

	/**
	 * Codes 13, 17 and 36 give .3gp, the other ranked codes give .mp4, and any other code gives an
	 * empty string.
	 */
	@Override
	public String getFileExt() {
		String ext = "";
		switch (formatCode) {
		case 22:
			ext = ".mp4";
			break;
		case 13:
		case 17:
		case 36:
			ext = ".3gp";
			break;
		case 37:
			ext = ".mp4";
			break;
		case 38:
			ext = ".mp4";
			break;
		case 18:
			ext = ".mp4";
			break;
		case 82:
			ext = ".mp4";
			break;
		case 83:
			ext = ".mp4";
			break;
		case 84:
			ext = ".mp4";
			break;
		case 85:
			ext = ".mp4";
			break;
		case 120:
			ext = ".mp4";
			break;
		}
		return ext;
	}

	public int getFormatCode() {
		return formatCode;
	}

	@Override
	public String getQuality() {
		String quality = "";
		switch (formatCode) {
		case 22:
			quality = "MP4 HD 720p";
			break;
		case 120:
			quality = "MP4 HD 720p";
			break;
		case 13:
			quality = "XX-Small [3GP]";
			break;
		case 17:
			quality = "X-Small [3GP]";
			break;
		case 36:
			quality = "Small [3GP]";
			break;
		case 37:
			quality = "MP4 HD 1080p";
			break;
		case 38:
			quality = "MP4 HD 4K";
			break;
		case 18:
			quality = "MP4 360p";
			break;
		case 82:
			quality = "MP4 3D 360p";
			break;
		case 83:
			quality = "MP4 3D 240p";
			break;
		case 84:
			quality = "MP4 3D 720p";
			break;
		case 85:
			quality = "MP4 3D 520p";
			break;
		default:
			quality = "Unknow Quality";
			break;
		}
		return quality;
	}

	/**
	 * Groups the 3GP codes as Mobile and the other ranked codes as MP4; all other codes stay
	 * Unknown.
	 */
	public YouTubeVideoType getVideoFormat() {
		YouTubeVideoType type = YouTubeVideoType.Unknown;
		switch (formatCode) {
		case 22:
			type = YouTubeVideoType.MP4;
			break;
		case 13:
		case 17:
		case 36:
			type = YouTubeVideoType.Mobile;
			break;
		case 37:
			type = YouTubeVideoType.MP4;
			break;
		case 38:
			type = YouTubeVideoType.MP4;
			break;
		case 18:
			type = YouTubeVideoType.MP4;
			break;
		case 82:
			type = YouTubeVideoType.MP4;
			break;
		case 83:
			type = YouTubeVideoType.MP4;
			break;
		case 84:
			type = YouTubeVideoType.MP4;
			break;
		case 85:
			type = YouTubeVideoType.MP4;
			break;
		case 120:
			type = YouTubeVideoType.MP4;
			break;
		}
		return type;
	}

	/**
	 * Depends only on the format code, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		int result = 31;
		result += formatCode;
		return result;
	}

	public boolean isSignature() {
		return signature;
	}

	public void setFormatCode(int formatCode) {
		this.formatCode = formatCode;
	}

	/**
	 * The parser sets this to true when the signature came from the enciphered s parameter rather
	 * than a plain sig.
	 */
	public void setSignature(boolean signature) {
		this.signature = signature;
	}
}
