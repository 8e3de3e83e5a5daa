/*
 * Stand-in for the ad SDK's Activity base (ad service, not rebuilt): hands out the AdManager.
 */
package com.prisadex.advertising;

import android.app.Activity;

public class AdActivity extends Activity {
    public AdManager getAdManager() {
        return AdManager.getInstance(this);
    }
}
