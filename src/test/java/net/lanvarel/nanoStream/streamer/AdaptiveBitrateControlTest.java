/*
 * Feeds AdaptiveBitrateControl type-1 NanostreamEvents from stats and checks its advice, where 0
 * means no change: empty buffers raise the bitrate only on every fifth event, a full buffer cuts
 * it and advises a flush, and disabled mode or another event type gives none.
 */
package net.lanvarel.nanoStream.streamer;

import static net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED;
import static net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bitrate, framerate and flush advice from type-1 stream statistics. */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveBitrateControlTest {

    /**
     * Builds a type-1 event; the fill is buffered over bufferSize, so (100, 100) is a full buffer
     * and (100, 0) an empty one.
     */
    private static NanostreamEvent stats(int bufferSize, int buffered, long bandwidth) {
        return new NanostreamEvent(1, 0, bufferSize, buffered, bandwidth, 30);
    }

    /**
     * JUnit makes a fresh test instance per method, so this controller's state starts anew in each
     * test; it begins at 1,000,000 video bitrate, 64,000 audio and 30 fps.
     */
    private final AdaptiveBitrateControl abc =
            new AdaptiveBitrateControl(new AdaptiveBitrateControlSettings(QUALITY_DEGRADE), 1000000, 64000, 30);

    @Test
    public void emptyBufferRaisesTheBitrateOnEveryFifthEvent() {
        for (int i = 0; i < 4; i++) {
            assertEquals(0, abc.GetRecommendedBitrate(stats(100, 0, 2000000)));
        }
        // 7.5% step on 1,000,000
        assertEquals(1075000, abc.GetRecommendedBitrate(stats(100, 0, 2000000)));
        assertFalse(abc.GetFlushBuffer());
    }

    @Test
    public void fullBufferCutsTowardsTheBandwidthAndAdvisesFlush() {
        // fill 1.0 -> avg 0.125 -> 950,000, halved towards 800,000/8 - 64,000 = 36,000 -> 493,000 (49% of before)
        assertEquals(493000, abc.GetRecommendedBitrate(stats(100, 100, 800000)));
        assertTrue(abc.GetFlushBuffer());
    }

    @Test
    public void framerateScalesDownBelowTheThreshold() {
        assertEquals(30, abc.GetRecommendedFramerate(500000));
        // 500,000 keeps the full 30 fps, while 250,000 gives half of it, 15.
        assertEquals(15, abc.GetRecommendedFramerate(250000));
        // A very low bitrate is floored at the settings' default minimum framerate.
        assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE, abc.GetRecommendedFramerate(50000));
    }

    @Test
    public void audioBitrateFollowsTheBufferedTime() {
        // At 250,000 bandwidth the audio bitrate is halved to 32,000; at 300,000 it stays at the
        // 64,000 start value.
        assertEquals(32000, abc.GetRecommendedAudioBitrate(stats(100, 0, 250000)));
        assertEquals(64000, abc.GetRecommendedAudioBitrate(stats(100, 0, 300000)));
    }

    @Test
    public void noAdviceWhenDisabledOrForOtherEvents() {
        // A type-0 event gives no advice even in QUALITY_DEGRADE mode.
        assertEquals(0, abc.GetRecommendedBitrate(new NanostreamEvent(0, 0)));
        AdaptiveBitrateControl disabled =
                new AdaptiveBitrateControl(new AdaptiveBitrateControlSettings(DISABLED), 1000000, 64000, 30);
        assertEquals(0, disabled.GetRecommendedBitrate(stats(100, 100, 800000)));
        assertEquals(0, disabled.GetRecommendedAudioBitrate(stats(100, 0, 250000)));
    }
}
