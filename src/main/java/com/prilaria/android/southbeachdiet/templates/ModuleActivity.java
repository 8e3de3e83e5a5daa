/*
 * Base activity for module screens, built around a custom onCreate. That onCreate takes the module
 * preference-set name (from the "module_pname" intent extra or an earlier setter), loads the
 * module and activity SharedPreferences from SbdSettings, and lays out the content through
 * SbdActivityHelper. It then chooses one ad path: with showAds true and the "prisadex_ads"
 * application flag on, it sets up a BannerAdView whose preparation waits for the AdManager service
 * to connect; with the flag off, it uses the helper's ad view; with showAds false, it hides the ad
 * box. Subclasses supply showAds and handleBackButton.
 */
package com.prilaria.android.southbeachdiet.templates;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.prilaria.android.southbeachdiet.R;
import com.prilaria.android.southbeachdiet.SouthBeachDietApplication;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;
import com.prisadex.advertising.AdActivity;
import com.prisadex.advertising.AdManager;
import com.prisadex.advertising.AdView;
import com.prisadex.advertising.BannerAdView;

/**
 * The ActivityModuleHost getters return fields filled in by the custom onCreate, so they return
 * null until that method has run.
 */
public abstract class ModuleActivity extends AdActivity implements ActivityModuleHost, AdManager.ServiceListener, AdView.AdListener {
    public static final String LOGTAG = ModuleActivity.class.getSimpleName();
    
    /**
     * Created at the very start of onCreate, before super.onCreate, and shared with subclasses
     * through getHelper.
     */
    private SbdActivityHelper helper;
    
    /**
     * The three-argument onCreate reads this name to load both preference sets, so any value must
     * be in place before that call.
     */
    private String modulePrefSetName;
    
    private SharedPreferences modulePrefSet;
    private SharedPreferences activityPrefSet;
    
    private HorizontalScrollView tabButtonScroll;
    
    private BannerAdView bannerAdView;
    private AdManager mAdManager;
    
    /**
     * Set only in onServiceConnected, and prepareBanner refuses to prepare the banner until it is
     * true.
     */
    private boolean mAdServiceConnected = false;
    /**
     * Guards prepareBanner, so the banner is prepared at most once per activity instance even if
     * the service reconnects.
     */
    private boolean mBannerPrepareCalled = false;
    
    /**
     * Takes effect on the loaded preferences only if called before the three-argument onCreate; a
     * later call changes what getModulePrefSetName returns but not the preference sets already
     * loaded.
     */
    public void setModulePrefSetName(String modulePrefSetName) {
        this.modulePrefSetName = modulePrefSetName;
    }
    
    /**
     * Overwrites any name given to setModulePrefSetName; if the intent has no "module_pname"
     * extra, the name becomes null.
     */
    protected void onCreate(Bundle savedInstanceState, Intent intent, int contentViewLayoutId, String activitySettingNameKey) {
        this.modulePrefSetName = intent.getStringExtra("module_pname");
        
        this.onCreate(savedInstanceState, contentViewLayoutId, activitySettingNameKey);
    }
    
    protected void onCreate(Bundle savedInstanceState, int contentViewLayoutId, String activitySettingNameKey) {
        this.helper = new SbdActivityHelper(this);
        
        super.onCreate(savedInstanceState);
        
        // ------------------------------------
        // Setup Preferences
        this.modulePrefSet = getSbdSettings().getModulePrefSet(this.modulePrefSetName);
        // Loads the activity preference set from the module name combined with the caller's
        // activitySettingNameKey, separate from the module-wide set loaded on the line above.
        this.activityPrefSet = getSbdSettings().getModulePrefSet(this.modulePrefSetName, activitySettingNameKey);
        
        // ------------------------------------
        // Show view and change the background
        int orientation = this.getResources().getConfiguration().orientation;
        helper.setupContentViewAndWindow(contentViewLayoutId, orientation);
        helper.setViewBackground(R.id.content);
        
        // ------------------------------------
        // Setup Tabs
        tabButtonScroll = (HorizontalScrollView)findViewById(R.id.tab_scroll);
        // The tab scroller is optional, so layouts without R.id.tab_scroll skip the helper setup,
        // and getTabButtonScrollView then returns null.
        if (tabButtonScroll != null) {
            helper.setupTabButtonScroller();
        }
        
        // ------------------------------------
        // Setup Ads
        if (this.showAds()) {
            // Prisadex banners are used only when the application flag is set; otherwise the
            // helper sets up its own ad view.
            if (getSbdSettings().getApplicationPrefSet().getBoolean("prisadex_ads", false)) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
                String slotName = getSbdSettings().getApplicationPrefSet().getString("prisadex_slotname", "");
                Log.v(SouthBeachDietApplication.LOGTAG, String.format("Ad Slot Name: %s", slotName));
                
                // The layout must contain R.id.banner_ad_view whenever the Prisadex flag is on, or
                // the next line throws a NullPointerException.
                bannerAdView = (BannerAdView)findViewById(R.id.banner_ad_view);
                bannerAdView.setSlotName(slotName);
                bannerAdView.setVisibility(View.VISIBLE);
                // Always uses a fixed 320 by 50 banner size, whatever the display size.
                bannerAdView.setWidth(320);
                bannerAdView.setHeight(50);
                // On this first call the service has usually not connected, so prepareBanner only
                // gets the AdManager and registers this activity as listener; the banner is
                // prepared later, from onServiceConnected.
                prepareBanner();
            } else {
                helper.setupAdView();
            }
        } else {
            // Looked up with a null check, so layouts may leave out the ad box.
            View v = findViewById(R.id.ad_box);
            if (v != null) v.setVisibility(View.GONE);
        }
        
        // ------------------------------------
        // Setup "house ad"
        View v = findViewById(R.id.house_ad);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Opens a store search for the publisher; the flag clears this activity from
                    // the task when the task is reset.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Publisher\""));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // a device without an app-store app has nothing to open the link with
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Log.w(SouthBeachDietApplication.LOGTAG, "No app for the house ad link", ex);
                    }
                }
            });
        }
    }
    
    // ----- ADS -----
    private void prepareBanner() {        
        // Two phases: the first call starts the AdManager and waits, and a call after the service
        // connects prepares the banner. Example: onCreate calls this with mAdServiceConnected
        // false, so it takes the else branch; onServiceConnected then sets the flag and calls
        // again, which prepares the banner and sets mBannerPrepareCalled.
        try {
            if (bannerAdView != null && !mBannerPrepareCalled && mAdServiceConnected) {
                Log.v(SouthBeachDietApplication.LOGTAG, "Ads: Preparing banner ad");
                bannerAdView.setAdListener(this);
                bannerAdView.prepare();
                mBannerPrepareCalled = true;
            } else {
                // The null check makes the listener register only once, even though this branch is
                // also reached after preparation is done.
                if (mAdManager == null) {
                    Log.v(SouthBeachDietApplication.LOGTAG, "Ads: About to start AdManager");
                    mAdManager = this.getAdManager();
                    mAdManager.setServiceListener(this);
                }
            }
        } catch (Exception ex) {
            // Any failure in the ad code is logged, not thrown, so an ad problem does not stop
            // onCreate.
            Log.e(SouthBeachDietApplication.LOGTAG, "Failed to prepare banner ad", ex);
        }
    }
    /**
     * Called once in onCreate, after the content view is set, to choose whether any ad is shown.
     */
    public abstract boolean showAds();
    
    @Override
    public void onResume() {
        super.onResume();
    }
    

    @Override
    public void onPause() {
        super.onPause();
    }    
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null unless the Prisadex path ran in onCreate.
        if (bannerAdView != null) {
            Log.i(ModuleActivity.LOGTAG, "Ads: onDestroy dimissing banner");
            // Frees the banner when the activity is destroyed.
            bannerAdView.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    // ----- BACK BUTTON -----
    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when the subclass returns false.
        if (!this.handleBackButton()) {
            super.onBackPressed();
        }
    }
    
    /**
     * Return true to consume the back press and skip the default finish.
     */
    public abstract boolean handleBackButton();
    
    // ----- PREF -----
    public static SouthBeachDietApplication getSbdApp() {
        // Static pass-through to the helper, so callers need no instance.
        return SbdActivityHelper.getSbdApp();
    }
    
    public static SbdSettings getSbdSettings() {
        return SbdActivityHelper.getSbdSettings();
    }
    
    // ----- GETTER/SETTER -----
    @Override
    public String getModulePrefSetName() {
        return modulePrefSetName;
    }
    
    @Override
    public SharedPreferences getModulePrefSet() {
        return this.modulePrefSet;
    }
    
    @Override
    public SharedPreferences getActivityPrefSet() {
        return this.activityPrefSet;
    }

    @Override
    public HorizontalScrollView getTabButtonScrollView() {
        return tabButtonScroll;
    }
    
    public SbdActivityHelper getHelper() {
        return helper;
    }
    
    /**
     * Finishes the given activity 500 ms later; new Handler() binds to the calling thread's
     * Looper, so call this from a thread that has one, such as the main thread.
     */
    public static void delayedFinish(final Activity activity) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                activity.finish();
            }
        }, 500);
    }
    
    @Override
    public void onServiceConnected() {
        // The flag is set before prepareBanner runs, so that call passes its connected check.
        mAdServiceConnected = true;
        Log.i(ModuleActivity.LOGTAG, "Ads: com.prisadex.advertising.AdManager.ServiceListener.onServiceConnected prisadex?" + getSbdSettings().getApplicationPrefSet().getBoolean("prisadex_ads", false));
        
        // The flag is read again here, so a connect callback does not prepare a banner when
        // Prisadex ads are off.
        if (getSbdSettings().getApplicationPrefSet().getBoolean("prisadex_ads", false)) {
            prepareBanner();
        }
    }
    
    @Override
    public void onInterstitialDismissed(AdView view) {
        Log.i(ModuleActivity.LOGTAG, "Prisadex onInterstitialDismissed view=" + view);
    }
    
    @Override
    public void onNoAdsAvailable(AdView view) {
        Log.i(ModuleActivity.LOGTAG, "Prisadex onNoAdsAvailable view=" + view);
        
        // Hides whichever ad view reported no fill, so it takes no space.
        view.setVisibility(View.GONE);
    }
    
    @Override
    public void onAdVisible(AdView view) {
        Log.i(ModuleActivity.LOGTAG, "Prisadex onAdVisible view=" + view);
    }
    
    @Override
    public void onFinishedLoadingView(AdView view) {
        Log.i(ModuleActivity.LOGTAG, "Prisadex onFinishedLoadingView view=" + view);
    }
    
    
    // ----- BACK BUTTON -----
    public void setBackButton(int backgroundResource, View.OnClickListener listener) {
        // A missing back-button view or a null listener leaves the button as the layout defines
        // it; there is no way to hide it again here.
        View v = findViewById(R.id.navigation_back_button);
        if (v != null) {
            if (listener != null) {
                v.setVisibility(View.VISIBLE);
                v.setBackgroundResource(backgroundResource);
                v.setOnClickListener(listener);
            }
        }
    }
    
    // ----- ONLINE -----
    /**
     * @param context
     * @return {@code true} if there is an active network connection,
     *         {@code false} otherwise
     */
    public static boolean isOnline(final Context context) {
        // Returns false when there is no connectivity service or no active network; a network that
        // is still connecting counts as online.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return ni.isConnectedOrConnecting();
    }

    /**
     * @return {@code true} if there is an active network connection,
     *         {@code false} otherwise
     */
    public boolean isOnline() {
        // Checks with this activity as the Context.
        return ModuleActivity.isOnline(this);
    }
}
