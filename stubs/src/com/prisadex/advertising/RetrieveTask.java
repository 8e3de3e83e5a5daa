/*
 * Stand-in for the ad SDK's retrieve job (ad service, not rebuilt): loads from a file source,
 * fetches from an http one.
 */
package com.prisadex.advertising;

class RetrieveTask implements Runnable {
    private final ThriftSource source;

    RetrieveTask(ThriftSource source) {
        this.source = source;
    }

    public void run() {
        if (source.source.startsWith("http")) {
            ThriftSource.fetchAdsFromServer(source);
        } else {
            ThriftSource.loadAdsFromFile(source);
        }
    }
}
