/*
 * Stand-in for the ad SDK's downloaded ad (ad service, not rebuilt).
 */
package com.prisadex.advertising;

import com.prisadex.thrift.MMAdDownload;

public class AdDownloadItem {
    final String url;

    AdDownloadItem(String url) {
        this.url = url;
    }

    static AdDownloadItem fromThrift(MMAdDownload download) {
        return new AdDownloadItem(download.getUrl());
    }
}
