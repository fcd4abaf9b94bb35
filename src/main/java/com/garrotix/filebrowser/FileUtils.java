package com.garrotix.filebrowser;

import java.io.File;

/** File name helpers of the browser. */
public class FileUtils {
	private static final String[] VIDEO_EXTS = { "mp4", "m4v", "3gp", "3g2", "mkv", "webm", "avi",
			"mov", "wmv", "flv", "mpg", "mpeg", "ts" };

	/** The extension of the file name without its dot; "" when there is none. */
	public static String getFileExt(String fileName) {
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		// Only the last dot of the name counts: "photo.tar.gz" gives "gz". A dot in a folder name
		// is never counted.
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	public static boolean isExtVideo(String ext) {
		for (String video : VIDEO_EXTS) {
			// Case is ignored, so "MP4" counts as video.
			if (video.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}
}
