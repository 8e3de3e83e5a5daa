/*
 * Robolectric tests for the house ads on two module screens, the analytics page log, and the
 * banner that reads a Thrift-serialized ad file from the app's files directory. Screens are opened
 * through the base class's openModule. Results are checked through log lines that logged searches
 * in ShadowLog, with waitUntil polling while background work posts back.
 */
package com.prilaria.android.southbeachdiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.prisadex.advertising.AdManager;
import com.prisadex.thrift.MMAdDownload;
import com.prisadex.thrift.MMSlotZeroResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 16 and 17: house ad, the banner through ThriftSource, and the Omniture page log. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestBase {

    /**
     * Scans every captured log entry for the tag and returns true on the first message that
     * contains the text, or false if none does.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void houseAdsOpenTheirLinksAndPagesAreLogged() {
        // Module index 0 is the tips screen; its ad must be visible, and a click must start a VIEW
        // intent.
        Activity tips = openModule(0);
        View ad = tips.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.performClick();
        Intent browser = shadowOf(tips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://www.health-portal.example/"));

        // Module index 3's house ad opens a market search intent.
        Activity about = openModule(3);
        about.findViewById(R.id.house_ad).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("market://search"));
        // a device with no app-store app: the tap does nothing and the screen stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.house_ad).performClick();
        assertFalse(about.isFinishing());
        assertTrue(logged("AppMeasurement", "account=dietguide server=metrics.example channel=tips page=tips list"));
    }

    /**
     * Turns on the ads preference before the screen opens so that the banner path runs.
     */
    static Activity tipsWithBanner() throws Exception {
        settings().getApplicationPrefSet().edit().putBoolean("prisadex_ads", true).commit();
        return openModule(0);
    }

    @Test
    public void bannerHidesWhenThereIsNoAdFile() throws Exception {
        final View banner = tipsWithBanner().findViewById(R.id.banner_ad_view);
        // In a fresh test no ad file exists, so the banner ends up GONE.
        waitUntil(() -> banner.getVisibility() == View.GONE);
        assertTrue(logged("AdSdk", "DataSource does not exist"));
    }

    @Test
    public void bannerShowsTheTwoAdsOfTheFile() throws Exception {
        // Builds two downloads with distinct URLs, so that the "processing 2 ads" log matches this
        // file.
        List<MMAdDownload> downloads = new ArrayList<MMAdDownload>();
        for (String url : new String[] {"http://ads.example/1", "http://ads.example/2"}) {
            MMAdDownload download = new MMAdDownload();
            download.setFieldValue(MMAdDownload._Fields.URL, url);
            downloads.add(download);
        }
        MMSlotZeroResponse response = new MMSlotZeroResponse();
        response.setFieldValue(MMSlotZeroResponse._Fields.AD_DOWNLOADS, downloads);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), AdManager.AD_FILE_NAME);
        // The stream is closed before the screen opens, so the ad file is complete when it is
        // read.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new TSerializer(new TBinaryProtocol.Factory()).serialize(response));
        }

        final View banner = tipsWithBanner().findViewById(R.id.banner_ad_view);
        // Waits for the visibility callback log, then checks the count, the load callback and the
        // banner state.
        waitUntil(() -> logged("ModuleListActivity", "Prisadex onAdVisible"));
        assertTrue(logged("AdSdk", "processing 2 ads"));
        assertTrue(logged("ModuleListActivity", "Prisadex onFinishedLoadingView"));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
