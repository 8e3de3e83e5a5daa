/*
 * Stand-in for the ad SDK's AdView (ad service, not rebuilt): a View with the listener the app
 * implements.
 */
package com.prisadex.advertising;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public interface AdListener {
        void onInterstitialDismissed(AdView view);

        void onNoAdsAvailable(AdView view);

        void onAdVisible(AdView view);

        void onFinishedLoadingView(AdView view);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
