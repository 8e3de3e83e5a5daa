/*
 * List-activity twin of ModuleActivity, with the same preference loading, helper-driven layout and
 * two-step Prisadex banner setup. Its single onCreate always reads the module name from the
 * intent's "module_pname" extra, after super.onCreate. Tab setup runs whether or not the layout
 * has a tab scroller. When the Prisadex flag is on, the banner waits for onServiceConnected before
 * it is prepared, and it is dismissed in onDestroy.
 */
package com.prilaria.android.southbeachdiet.templates;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.prilaria.android.southbeachdiet.R;
import com.prilaria.android.southbeachdiet.SouthBeachDietApplication;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;
import com.prisadex.advertising.AdListActivity;
import com.prisadex.advertising.AdManager;
import com.prisadex.advertising.AdView;
import com.prisadex.advertising.BannerAdView;

/**
 * The getters return fields set in onCreate, so they are null until it runs.
 */
public abstract class ModuleListActivity extends AdListActivity implements ActivityModuleHost, AdManager.ServiceListener, AdView.AdListener {
    public static final String LOGTAG = ModuleListActivity.class.getSimpleName();
    
    private SbdActivityHelper helper;
    
    private String modulePrefSetName;
    
    private SharedPreferences modulePrefSet;
    private SharedPreferences activityPrefSet;

    private HorizontalScrollView tabButtonScroll;
    
    /**
     * Makes the banner prepare at most once per instance.
     */
    private boolean mBannerPrepareCalled = false;
    /**
     * Set in onServiceConnected; until then prepareBanner only starts the AdManager.
     */
    private boolean mAdServiceConnected = false;
    private AdManager mAdManager;
    
    /**
     * Package-private and null unless the Prisadex path ran in onCreate.
     */
    BannerAdView bannerAdView;
    
    /**
     * The only creation entry point; if the intent lacks the "module_pname" extra, the module name
     * and both preference lookups get null.
     */
    protected void onCreate(Bundle savedInstanceState, Intent intent, int contentViewLayoutId, String activitySettingNameKey) {
        helper = new SbdActivityHelper(this);
        
        super.onCreate(savedInstanceState);
        
        modulePrefSetName = intent.getStringExtra("module_pname");
        
        this.modulePrefSet = getSbdSettings().getModulePrefSet(this.modulePrefSetName);
        // The activity set is keyed by the module name plus activitySettingNameKey.
        this.activityPrefSet = getSbdSettings().getModulePrefSet(this.modulePrefSetName, activitySettingNameKey);
        
        int orientation = this.getResources().getConfiguration().orientation;
        helper.setupContentViewAndWindow(contentViewLayoutId, orientation);
        
        helper.setViewBackground(R.id.content);
        
        // ------------------------------------
        // Setup Tabs
        tabButtonScroll = (HorizontalScrollView)findViewById(R.id.tab_scroll);        
        // Runs with no null check, so a layout without R.id.tab_scroll still reaches the helper's
        // scroller setup, and getTabButtonScrollView then returns null.
        helper.setupTabButtonScroller();
        
        // ------------------------------------
        // Setup Ads
        if (this.showAds()) {
            if (getSbdSettings().getApplicationPrefSet().getBoolean("prisadex_ads", false)) {
                // Needs banner_ad_view in the layout whenever the Prisadex flag is on, otherwise
                // this line throws.
                bannerAdView = (BannerAdView)findViewById(R.id.banner_ad_view);
                bannerAdView.setSlotName(getSbdSettings().getApplicationPrefSet().getString("prisadex_slotname", ""));
                bannerAdView.setWidth(320);
                bannerAdView.setHeight(50);
                bannerAdView.setVisibility(View.VISIBLE);
                // Usually only starts the AdManager here, because the service connects later and
                // triggers the actual prepare.
                prepareBanner();
            } else {
                // With the Prisadex flag off, ads come from the helper's own ad view.
                helper.setupAdView();
            }
        } else {
            // Null-checked, so layouts may omit the ad box.
            View v = findViewById(R.id.ad_box);
            if (v != null) v.setVisibility(View.GONE);
        }
    }
    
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
        // Dismisses the banner only if the Prisadex path created it.
        if (bannerAdView != null) bannerAdView.dismiss();
    }
    
    /**
     * The first call registers this activity with the AdManager; the call from onServiceConnected,
     * once mAdServiceConnected is true, prepares the banner and sets mBannerPrepareCalled.
     */
    private void prepareBanner() {        
        try {
            if (bannerAdView != null && !mBannerPrepareCalled && mAdServiceConnected) {
                Log.v(SouthBeachDietApplication.LOGTAG, "Ads: Preparing banner ad");
                bannerAdView.setAdListener(this);
                bannerAdView.prepare();
                mBannerPrepareCalled = true;
            } else {
                // Registers the listener only once, though this branch is reached again after
                // preparation.
                if (mAdManager == null) {
                    Log.v(SouthBeachDietApplication.LOGTAG, "Ads: About to start AdManager");
                    mAdManager = this.getAdManager();
                    mAdManager.setServiceListener(this);
                }
            }
        } catch (Exception ex) {
            // Ad failures are logged and swallowed so they cannot break onCreate.
            Log.e(SouthBeachDietApplication.LOGTAG, "Failed to prepare banner ad", ex);
        }
    }
    
    public static SouthBeachDietApplication getSbdApp() {
        return SbdActivityHelper.getSbdApp();
    }
    
    public static SbdSettings getSbdSettings() {
        return SbdActivityHelper.getSbdSettings();
    }
    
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
        return this.tabButtonScroll;
    }
    
    public SbdActivityHelper getHelper() {
        return helper;
    }

    @Override
    public void onServiceConnected() {
        // Set before prepareBanner runs, so its connected check passes.
        mAdServiceConnected = true;
        Log.i(ModuleListActivity.LOGTAG, "Ads: com.prisadex.advertising.AdManager.ServiceListener.onServiceConnected prisadex?" + getSbdSettings().getApplicationPrefSet().getBoolean("prisadex_ads", false));
        
        // The flag is read again so a connect callback does nothing when Prisadex ads are off.
        if (getSbdSettings().getApplicationPrefSet().getBoolean("prisadex_ads", false)) {
            prepareBanner();
        }
    }
    
    @Override
    public void onInterstitialDismissed(AdView view) {
        Log.i(ModuleListActivity.LOGTAG, "Prisadex onInterstitialDismissed view=" + view);
    }
    
    @Override
    public void onNoAdsAvailable(AdView view) {
        Log.i(ModuleListActivity.LOGTAG, "Prisadex onNoAdsAvailable view=" + view);
        
        // Hides the ad view that reported no fill.
        view.setVisibility(View.GONE);
    }
    
    @Override
    public void onAdVisible(AdView view) {
        Log.i(ModuleListActivity.LOGTAG, "Prisadex onAdVisible view=" + view);
    }
    
    @Override
    public void onFinishedLoadingView(AdView view) {
        Log.i(ModuleListActivity.LOGTAG, "Prisadex onFinishedLoadingView view=" + view);
    }
    
    /**
     * Return true when the subclass consumed the back press.
     */
    public abstract boolean handleBackButton();

}
