// Stands in for ExoPlayer 2.x's com.google.android.exoplayer2.ExoPlayerFactory (the registry does not serve ExoPlayer).
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
