/*
 * Stand-in for Omniture's AppMeasurement (analytics service, not rebuilt): only the members the
 * app calls. track() writes the page view to the log; nothing is sent.
 */
package com.omniture;

import android.content.Context;
import android.util.Log;

public class AppMeasurement {
    public static final String LOGTAG = "AppMeasurement";

    public String account;
    public boolean debugTracking;
    public String trackingServer;
    public String channel;
    public String pageName;

    public AppMeasurement(Context context) {
    }

    public void track() {
        Log.i(LOGTAG, "track account=" + account + " server=" + trackingServer + " channel=" + channel
                + " page=" + pageName);
    }
}
