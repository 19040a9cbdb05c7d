/* Stand-in for ExoPlayer 2.x (not served by the registry): the app builds it and hands it to DefaultDataSourceFactory. */
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
    }
}
