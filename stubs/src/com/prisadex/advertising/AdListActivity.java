/*
 * Stand-in for the ad SDK's ListActivity base (ad service, not rebuilt): hands out the AdManager.
 */
package com.prisadex.advertising;

import android.app.ListActivity;

public class AdListActivity extends ListActivity {
    public AdManager getAdManager() {
        return AdManager.getInstance(this);
    }
}
