/*
 * Writes debug-level messages to the Android log under one tag.
 */
package jp.elbeza.cap.internal.misc;

import android.util.Log;

public class CapLogUtil {
    private static final String TAG = "CapSDK";

    public static void debugLog(String message) {
        Log.d(TAG, message);
    }
}
