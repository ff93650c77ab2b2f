/*
 * Classifies a link by comparing its lower-cased end against fixed suffix lists; each public check
 * is one call to endsWith with its own list.
 */
package com.cyvolio.union;

/**
 * Tells resource links from pages by the suffix of the link.
 */
public class UrlUtil {

	private static final String[] VIDEO_SUFFIXES = { ".mp4", ".rmvb", ".rm", ".avi", ".mkv",
			".flv", ".3gp", ".wmv", ".mov", ".mpg", ".mpeg", ".ts" };
	private static final String[] ARCH_SUFFIXES = { ".zip", ".rar", ".7z", ".tar", ".gz",
			".iso" };
	private static final String[] APK_SUFFIXES = { ".apk" };
	private static final String[] MP3_SUFFIXES = { ".mp3" };

	/**
	 * Null gives false. Matching ignores case, so "MOVIE.MP4" counts as video, but a query after
	 * the suffix, as in "a.apk?x=1", does not match.
	 */
	private static boolean endsWith(String url, String[] suffixes) {
		if (url == null) {
			return false;
		}
		String lower = url.toLowerCase();
		for (String suffix : suffixes) {
			if (lower.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVideoUrl(String url) {
		return endsWith(url, VIDEO_SUFFIXES);
	}

	public static boolean isApkUrl(String url) {
		return endsWith(url, APK_SUFFIXES);
	}

	public static boolean isMp3Url(String url) {
		return endsWith(url, MP3_SUFFIXES);
	}

	public static boolean isArchFile(String url) {
		return endsWith(url, ARCH_SUFFIXES);
	}
}
