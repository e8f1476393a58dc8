package com.evmerix.core;

import android.util.Log;

public class AppConstants {

    private static final String TAG = "evmerix";
    private static final int LOG_CHUNK = 4000;

    /**
     * Logs the text in chunks, since a single log line is cut at about 4000 characters.
     */
    public static void longInfo(String str) {
        for (int i = 0; i < str.length(); i += LOG_CHUNK) {
            Log.i(TAG, str.substring(i, Math.min(str.length(), i + LOG_CHUNK)));
        }
    }

    /**
     * The page images are named as flash files in the feed but served as jpg: "p1.swf" gives "p1.jpg".
     */
    public static String swfToJpg(String fileName) {
        return fileName.replaceAll("(?i)\\.swf$", ".jpg");
    }

    /**
     * The last path segment: "http://a/b/t.jpg" gives "t.jpg".
     */
    public static String getFileNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
