/*
 * Stand-in for the ad SDK's ad source type (ad service, not rebuilt).
 */
package com.prisadex.advertising;

public interface AdDataSource {
    void retrieveAds();

    void setSource(String src);
}
