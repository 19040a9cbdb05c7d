/* Stand-in for ExoPlayer 2.x (not served by the registry): a source of media bytes; the app only builds its factories. */
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
