/*
 * Holds the adaptive bitrate mode and its limits, which AdaptiveBitrateControl reads on each
 * event. The constructors replace out-of-range values with defaults before storing them. The
 * stored minimum bitrate, flush threshold and minimum framerate therefore always lie within their
 * accepted ranges. Only the maximum bitrate can change afterwards, through SetMaximumBitrate.
 */
package net.lanvarel.nanoStream.streamer;

public class AdaptiveBitrateControlSettings {
    private final AdaptiveBitrateControlMode mode;
    private final int minimumBitrate;
    private int maximumBitrate;
    private final int flushBufferThreshold;
    private final int minimumFramerate;
    private boolean audioAbcEnabled = false;

    /**
     * Pairs each mode with a numeric value and a readable label that toString picks by that value.
     */
    public enum AdaptiveBitrateControlMode {
        DISABLED(0),
        QUALITY_DEGRADE(1),
        FRAME_DROP(2),
        QUALITY_DEGRADE_AND_FRAME_DROP(3);

        private int value;

        private AdaptiveBitrateControlMode(int value) {
            this.value = value;
        }

        public final int getValue(){
            return this.value;
        }

        @Override
        public final String toString() {
            String mode;
            switch (this.value) {
                case 0:
                    mode = "disabled";
                    break;
                case 1:
                    mode = "quality degrade";
                    break;
                case 2:
                    mode = "frame drop";
                    break;
                case 3:
                    mode = "quality degrade and frame drop";
                    break;
                default:
                    mode = "unknown";
            }
            return mode;
        }
    }

    /**
     * Defaults, also used as replacements when constructor arguments fall outside their ranges.
     * AdaptiveBitrateControl uses DEFAULT_MIN_FRAMERATE as its framerate floor.
     */
    public final static int DEFAULT_MIN_BITRATE = 50000;
    public final static int DEFAULT_MAX_BITRATE = 2000000;
    public final static int DEFAULT_FLUSH_BUFFER_THRESHOLD = 50;
    public final static int DEFAULT_MIN_FRAMERATE = 5;

    /**
     * Uses every default, giving bitrate limits of 50,000 to 2,000,000, a threshold of 50 and a
     * framerate floor of 5.
     */
    public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode) {
        this(mode, DEFAULT_MIN_BITRATE, DEFAULT_MAX_BITRATE, DEFAULT_FLUSH_BUFFER_THRESHOLD, DEFAULT_MIN_FRAMERATE);
    }

    public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode, int minimumBitrate, int maximumBitrate, int flushBufferThreshold, int minimumFramerate) {
        // A minimum outside 50,000 to 2,000,000 is replaced by 50,000, so 3,000,000 becomes
        // 50,000.
        if (minimumBitrate < DEFAULT_MIN_BITRATE || minimumBitrate > DEFAULT_MAX_BITRATE) {
            minimumBitrate = DEFAULT_MIN_BITRATE;
        }

        // The maximum is then raised to at least the minimum. For example, a minimum of 100,000
        // with a maximum of 20,000 yields 100,000 for both.
        if (maximumBitrate < minimumBitrate) {
            maximumBitrate = minimumBitrate;
        }

        // A threshold outside 0 to 100 percent falls back to 50, and a minimum framerate outside 5
        // to 60 falls back to 5.
        if (flushBufferThreshold < 0 || flushBufferThreshold > 100) {
            flushBufferThreshold = DEFAULT_FLUSH_BUFFER_THRESHOLD;
        }

        if (minimumFramerate < DEFAULT_MIN_FRAMERATE || minimumFramerate > 60) {
            minimumFramerate = DEFAULT_MIN_FRAMERATE;
        }

        if (minimumBitrate < DEFAULT_MIN_BITRATE || minimumBitrate > 10000000 || flushBufferThreshold < 0 || flushBufferThreshold > 100
                || minimumFramerate < DEFAULT_MIN_FRAMERATE || minimumFramerate > 60) {
            throw new IllegalArgumentException();
        }

        this.mode = mode;
        this.minimumBitrate = minimumBitrate;
        this.maximumBitrate = maximumBitrate;
        this.flushBufferThreshold = flushBufferThreshold;
        this.minimumFramerate = minimumFramerate;
    }

    /**
     * Applies the same normalization as the five-argument constructor, then stores the audio flag,
     * which otherwise stays false.
     */
    public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode adaptiveBitrateControlMode, int minBitrate, int maxBitrate, int flushBufferThreshold, int minFramerate, boolean enableAudioABC) {
        this(adaptiveBitrateControlMode, minBitrate, maxBitrate, flushBufferThreshold, minFramerate);
        this.audioAbcEnabled = enableAudioABC;
    }

    public AdaptiveBitrateControlMode GetMode() {
        return mode;
    }

    public int GetMinimumBitrate() {
        return minimumBitrate;
    }

    public int GetMaximumBitrate() {
        return maximumBitrate;
    }

    public int GetFlushBufferThreshold() {
        return flushBufferThreshold;
    }

    public int GetMinimumFramerate(){
        return minimumFramerate;
    }

    public boolean isAudioABCEnabled() {
        return audioAbcEnabled;
    }

    /**
     * Stores the value as given, without the constructor's clamping; the control reads it at each
     * raise decision.
     */
    public void SetMaximumBitrate(int maximumBitrate) {
        this.maximumBitrate = maximumBitrate;
    }
}
