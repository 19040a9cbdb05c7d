// Stands in for ExoPlayer 2.x's com.google.android.exoplayer2.source.ExtractorMediaSource (the registry does not serve
// ExoPlayer): the app builds one for the player, and it loads nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource();
        }
    }
}
