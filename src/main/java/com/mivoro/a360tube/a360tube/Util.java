/*
 * Static helpers that build a SpatialData object to detect or write spatial metadata for a video
 * path. If building SpatialData throws, they log the error and return false.
 */
package com.mivoro.a360tube.a360tube;

import android.util.Log;

public class Util {
	private static final String TAG = MainActivity.class.getSimpleName();

    public static boolean checkForMetaData(String szSrc) {
    	SpatialData data = null;
		try {
			data = new SpatialData();
		} catch (Exception e) {
			Log.e(TAG, "Error could not load SpatialMedia library.");
			return false;
		}
		return data.hasSpatialData(szSrc);
    }

	public static boolean writeMetaData(String szSrc, String szDest) {
    	SpatialData data = null;
		try {
			data = new SpatialData();
		} catch (Exception e) {
			Log.e(TAG, "Error could not load SpatialMedia library.");
			return false;
		}
		return data.writeSpatialData(szSrc, szDest);
    }
}
