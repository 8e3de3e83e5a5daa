/*
 * Stand-in for the ad SDK's device helpers (ad service, not rebuilt): what ThriftSource asks of
 * the device, read from the AdManager's context.
 */
package com.prisadex.advertising;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

class DeviceUtils {
    private static Context context() {
        return AdManager.getInstance().getContext();
    }

    static Display getDisplay() {
        return ((WindowManager) context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    static String getDeviceId() {
        return String.valueOf(Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    static String encodeDeviceId(String deviceId) {
        return Integer.toHexString(deviceId.hashCode());
    }

    /** No location is asked for: latitude and longitude 0. */
    static double[] getLocation() {
        return new double[] { 0, 0 };
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
