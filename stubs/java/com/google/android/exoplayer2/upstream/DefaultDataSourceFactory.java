/* Stand-in for ExoPlayer 2.x (not served by the registry): the app builds it and hands it to the media source. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, DataSource.Factory httpFactory) {
    }
}
