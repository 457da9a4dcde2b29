/*
 * Sends info, error and debug messages to android.util.Log only while the shared enabled switch is
 * true; a null message prints as "null".
 */
package com.master.pkmaster.support;

import android.util.Log;

public class AppLogger {

    public static boolean enabled = true;

    public static void logInfo(String TAG, String message) {
        if (enabled)
            Log.i(TAG, "" + message);

    }

    public static void logError(String TAG, String message) {
        if (enabled)
            Log.e(TAG, "" + message);

    }

    public static void logDebug(String TAG, String message) {
        if (enabled)
            Log.d(TAG, "" + message);
    }
}
