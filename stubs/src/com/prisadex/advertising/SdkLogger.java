/*
 * Stand-in for the ad SDK's logger (ad service, not rebuilt).
 */
package com.prisadex.advertising;

import android.util.Log;

class SdkLogger {
    private static final String LOGTAG = "AdSdk";

    static void debug(String message) {
        Log.d(LOGTAG, message);
    }

    static void warn(String message) {
        Log.w(LOGTAG, message);
    }

    static void error(String message) {
        Log.e(LOGTAG, message);
    }
}
