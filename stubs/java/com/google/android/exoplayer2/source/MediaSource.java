// Stands in for ExoPlayer 2.x's com.google.android.exoplayer2.source.MediaSource (the registry does not serve ExoPlayer).
package com.google.android.exoplayer2.source;

/** Media that a player can be prepared with. */
public interface MediaSource {
}
