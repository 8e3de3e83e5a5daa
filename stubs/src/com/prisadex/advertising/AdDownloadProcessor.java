/*
 * Stand-in for the ad SDK's download processor (ad service, not rebuilt): hands the downloaded
 * ads to the banner being prepared.
 */
package com.prisadex.advertising;

import java.util.List;

public class AdDownloadProcessor {
    public void process(List<AdDownloadItem> downloads) {
        SdkLogger.debug("processing " + downloads.size() + " ads");
        AdManager.getInstance().deliver(downloads);
    }
}
