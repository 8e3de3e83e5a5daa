/*
 * Stand-in for the ad SDK's banner (ad service, not rebuilt): keeps its slot name, size and
 * listener; prepare() has the AdManager retrieve ads, and the outcome ends on the listener.
 */
package com.prisadex.advertising;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

public class BannerAdView extends AdView {
    private String slotName;
    private int width;
    private int height;
    private AdListener listener;
    private boolean dismissed;

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void prepare() {
        SdkLogger.debug("prepare slot=" + slotName + " " + width + "x" + height);
        AdManager.getInstance(getContext()).retrieve(this);
    }

    public void dismiss() {
        dismissed = true;
        listener = null;
    }

    void show(List<AdDownloadItem> ads) {
        if (dismissed || listener == null) {
            return;
        }
        if (ads == null || ads.isEmpty()) {
            listener.onNoAdsAvailable(this);
        } else {
            listener.onFinishedLoadingView(this);
            listener.onAdVisible(this);
        }
    }
}
