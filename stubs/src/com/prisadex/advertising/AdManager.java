/*
 * Stand-in for the ad SDK's AdManager (ad service, not rebuilt). It "connects" at once, retrieves
 * the ads of the banner being prepared through ThriftSource from a file in the app's files folder
 * (ads.bin), and reports what ThriftSource found to that banner's listener on the main looper.
 */
package com.prisadex.advertising;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;

public class AdManager {
    public static final String AD_FILE_NAME = "ads.bin";

    public interface ServiceListener {
        void onServiceConnected();
    }

    private static AdManager instance;

    final Service mService;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdView banner;

    /** What ThriftSource asks about the app. */
    static class Service {
        private final Context context;

        Service(Context context) {
            this.context = context;
        }

        String getApplicationId() {
            return context.getPackageName();
        }

        String getApplicationVersion() {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "";
            }
        }
    }

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
        mService = new Service(this.context);
    }

    static synchronized AdManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AdManager(context);
        }
        return instance;
    }

    static synchronized AdManager getInstance() {
        return instance;
    }

    Context getContext() {
        return context;
    }

    public void setServiceListener(final ServiceListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onServiceConnected();
            }
        });
    }

    void retrieve(BannerAdView banner) {
        this.banner = banner;
        ThriftSource source = new ThriftSource(context);
        source.setSource(new File(context.getFilesDir(), AD_FILE_NAME).getPath());
        source.retrieveAds();
    }

    /** Codes: 1 no network, 2 bad or missing source, 3 empty response. Each means no ads. */
    void sendMessage(int code, String message) {
        SdkLogger.debug("message " + code + ": " + message);
        deliver(null);
    }

    void deliver(final List<AdDownloadItem> ads) {
        final BannerAdView target = banner;
        if (target == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                target.show(ads);
            }
        });
    }
}
