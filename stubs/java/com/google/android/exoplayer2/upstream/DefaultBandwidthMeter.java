/* Stand-in for ExoPlayer 2.x (not served by the registry): the app only hands it to the factories. */
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
