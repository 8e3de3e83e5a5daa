/*
 * Stand-in for the ad SDK's device description (ad service, not rebuilt).
 */
package com.prisadex.advertising;

import android.os.Build;

class DeviceInfo {
    static final String ANDROID_DEVICE = String.valueOf(Build.MODEL);
    static final String ANDROID_VERSION = String.valueOf(Build.VERSION.RELEASE);
}
