/*
 * Checks that AdaptiveBitrateControlSettings keeps arguments that lie in range and falls back to
 * its public defaults for ones that do not, reading each value back through the getters.
 */
package net.lanvarel.nanoStream.streamer;

import static net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Validated settings; defaults replace out-of-range values. */
public class AdaptiveBitrateControlSettingsTest {

    @Test
    public void inRangeValuesAreKeptAndOutOfRangeValuesFallBackToDefaults() {
        // Arguments in order: mode, minimum bitrate, maximum bitrate, flush-buffer threshold,
        // minimum framerate, as the getters below pair them.
        AdaptiveBitrateControlSettings s = new AdaptiveBitrateControlSettings(FRAME_DROP, 100000, 1500000, 30, 10);
        assertEquals(FRAME_DROP, s.GetMode());
        assertEquals(100000, s.GetMinimumBitrate());
        assertEquals(1500000, s.GetMaximumBitrate());
        assertEquals(30, s.GetFlushBufferThreshold());
        assertEquals(10, s.GetMinimumFramerate());

        // Minimum 3,000,000, threshold 150 and framerate 2 are all expected to be rejected here.
        s = new AdaptiveBitrateControlSettings(FRAME_DROP, 3000000, 20000, 150, 2);
        assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_BITRATE, s.GetMinimumBitrate());
        // a maximum below the minimum is raised to it
        assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_BITRATE, s.GetMaximumBitrate());
        assertEquals(AdaptiveBitrateControlSettings.DEFAULT_FLUSH_BUFFER_THRESHOLD, s.GetFlushBufferThreshold());
        assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE, s.GetMinimumFramerate());
    }
}
