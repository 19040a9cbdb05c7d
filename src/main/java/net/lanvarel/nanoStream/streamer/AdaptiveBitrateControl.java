/*
 * Turns NanostreamEvent network-buffer reports into video and audio bitrate recommendations. Each
 * qualifying GetRecommendedBitrate call folds the event's buffer fill ratio and output bitrate
 * into moving averages kept in the fields. On every fifth qualifying event, or earlier on a sudden
 * rise in the buffer, it raises or lowers currentBitrate within the settings' limits. After that
 * call, GetFlushBuffer tells whether the drop was steep enough to flush, and the returned bitrate
 * can be passed to GetRecommendedFramerate. Reset clears the averages for a new or restarted
 * stream.
 */
package net.lanvarel.nanoStream.streamer;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * utility class to control the bitrate according to network load
 */
public class AdaptiveBitrateControl {

    /**
     * Starting video bitrate. Reset(settings) returns currentBitrate and referenceBitrate to it,
     * and GetRecommendedFramerate caps its threshold with it.
     */
    private int initialVideoBitrate;
    /**
     * Subtracted from the averaged output bitrate to estimate the bandwidth left for video.
     */
    private int audioBitrate;
    private AdaptiveBitrateControlSettings settings;
    private int desiredFramerate;

    /**
     * Counts qualifying events from 1 to 5 and then wraps, so a scheduled decision falls on every
     * fifth one.
     */
    private int sampleCount;
    /**
     * avgBuffer is a moving average, with weight 1/8, of buffered samples per buffer length. After
     * each update, sampleBuffer holds the newest ratio minus the previous average, not the ratio
     * itself.
     */
    private double avgBuffer;
    private double sampleBuffer;
    /**
     * Moving average, with weight 1/8, of the output bitrate reported in param3. accumulatedParam3
     * sums the raw values since the last reset.
     */
    private double avgParam3;
    private long accumulatedParam3;
    /**
     * referenceBitrate tracks the highest estimated video bandwidth seen, and is lowered only
     * while it still equals the initial bitrate. currentBitrate is the last recommended video
     * bitrate.
     */
    private int referenceBitrate;
    private int currentBitrate;
    private int updateCount;
    /**
     * Set by the latest GetRecommendedBitrate call and cleared at the start of the next one.
     */
    private boolean flushBuffer;

    /**
     * construct a new adaptive bitrate control
     *
     * @param settings            adaptive bitrate control settings
     * @param initialVideoBitrate initial video bitrate
     * @param audioBitrate        audio bitrate
     * @param desiredFramerate    desired framerate
     */
    public AdaptiveBitrateControl(final AdaptiveBitrateControlSettings settings, final int initialVideoBitrate, final int audioBitrate, final int desiredFramerate) {
        Reset(settings, initialVideoBitrate, audioBitrate, desiredFramerate);
    }

    /**
     * reset that instance for a new stream start
     *
     * @param settings            adaptive bitrate control settings
     * @param initialVideoBitrate initial video bitrate
     * @param audioBitrate        audio bitrate
     * @param desiredFramerate    desired framerate
     */
    public void Reset(final AdaptiveBitrateControlSettings settings, final int initialVideoBitrate, final int audioBitrate, final int desiredFramerate) {
        this.settings = settings;

        // Clears every average and counter and sets both working bitrates to the new initial
        // bitrate.
        sampleCount = 0;
        avgBuffer = 0;
        avgParam3 = 0;

        referenceBitrate = initialVideoBitrate;
        currentBitrate = initialVideoBitrate;
        this.initialVideoBitrate = initialVideoBitrate;
        this.audioBitrate = audioBitrate;

        accumulatedParam3 = 0;

        updateCount = 0;

        flushBuffer = false;
        sampleBuffer = 0;
        this.desiredFramerate = desiredFramerate;
    }

    /**
     * reset that instance for a stream restart, keeping the initial video bitrate, audio bitrate and framerate
     *
     * @param settings adaptive bitrate control settings
     */
    public void Reset(final AdaptiveBitrateControlSettings settings) {

        this.settings = settings;

        sampleCount = 0;
        avgBuffer = 0;
        avgParam3 = 0;

        // Both working bitrates go back to the stored initial bitrate, so adaptation restarts from
        // the same point as the first start.
        referenceBitrate = initialVideoBitrate;
        currentBitrate = initialVideoBitrate;


        accumulatedParam3 = 0;

        updateCount = 0;

        flushBuffer = false;
        sampleBuffer = 0;


    }

    /**
     * indicate that network buffers should be flushed
     *
     * @return true if network buffers should be flushed
     */
    public boolean GetFlushBuffer() {
        return flushBuffer;
    }

    /**
     * update audio bitrate
     *
     * @param streamerEvent         streamer event with updated information on network buffer states
     * @return                      recommended audio bitrate, 0 if none
     */
    public int GetRecommendedAudioBitrate(final NanostreamEvent streamerEvent) {
        int recommendedAudioBitrate = 0;

        // Returns 0 unless the event has type 1 and code 0 and the mode is not DISABLED. Otherwise
        // it returns 64,000, or 32,000 when the reported output bitrate is under 300,000, so
        // 250,000 yields 32,000.
        if (settings != null && streamerEvent != null && streamerEvent.GetType() == 1
                && streamerEvent.GetCode() == 0) {

            if (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE ||
                    settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP ||
                    settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP) {

                long param3OutputBitrate = streamerEvent.GetParam3();
                recommendedAudioBitrate = 64000;
                if (param3OutputBitrate < 300000) {
                    recommendedAudioBitrate = 32000;
                }

            }
        }
        return recommendedAudioBitrate;
    }


    /**
     * update video bitrate, drop video frames if needed
     *
     * @param streamerEvent streamer event with updated information on network buffer states
     * @return recommended video bitrate, 0 if unchanged
     */
    public int GetRecommendedBitrate(final NanostreamEvent streamerEvent) {
        int recommendedBitrate = 0;
        // Both are cleared on every call, so GetFlushBuffer reflects only this call and a
        // non-qualifying event leaves no flush request.
        flushBuffer = false;

        sampleBuffer = 0;

        //bit rate control
        if (settings != null && streamerEvent != null
                && streamerEvent.GetType() == 1
                && streamerEvent.GetCode() == 0
                && (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE
                || settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP
                || settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP)) {

            long param1BufferLength = streamerEvent.GetParam1();
            long param2BufferedSamples = streamerEvent.GetParam2();
            long param3OutputBitrate = streamerEvent.GetParam3();

            // After reaching 5 the counter restarts, so it runs 1, 2, 3, 4, 5, 1 and so on.
            sampleCount = sampleCount == 5 ? 0 : sampleCount;
            ++sampleCount;

            // Ratio of buffered samples to buffer length, forced to 0 when the length is below 1
            // so that nothing is divided by zero.
            sampleBuffer = param1BufferLength < 1 ? 0 : (double) param2BufferedSamples / (double) param1BufferLength;
            sampleBuffer = sampleBuffer - avgBuffer;
            // Together with the previous step, this forms an exponential moving average, avg += (x
            // - avg) / 8. Starting from avgBuffer 0, a ratio of 0.4 leaves sampleBuffer at 0.4 and
            // avgBuffer at 0.05.
            avgBuffer = avgBuffer + (sampleBuffer / 8.0);
            accumulatedParam3 += param3OutputBitrate;
            avgParam3 = avgParam3 + (((double) param3OutputBitrate - avgParam3) / 8.0);

            updateCount++;
            // A decision runs on the fifth event, or whenever the newest ratio exceeds the average
            // by more than 0.2, as in the 0.4 example. Outside a decision the method returns 0.
            if (sampleCount == 5 || sampleBuffer > 0.2) {

                // The bandwidth left for video is the averaged output bitrate minus audio, floored
                // at 0.
                double avgBandwidth = avgParam3 - (double) audioBitrate;
                if (avgBandwidth < 0.0) avgBandwidth = 0.0;

                int bitrate = currentBitrate;
                final int previousBitrate = currentBitrate;

                // Raises only when both the average and the newest deviation show a nearly empty
                // buffer and the maximum is not yet reached. An average from 0.05 to 0.1, or any
                // other miss, leaves the bitrate unchanged and returns 0.
                if ((avgBuffer < 0.05) && (currentBitrate < settings.GetMaximumBitrate()) && sampleBuffer < 0.05) {

                    // The step is current times (0.075 - avgBuffer), which is at least 2.5% of
                    // current here. For example, current 1,000,000 with avgBuffer 0.01 gives
                    // 65,000.
                    bitrate = (int) ((double) currentBitrate * (0.075 - avgBuffer));
                    if (avgBandwidth > (double) referenceBitrate) {
                        referenceBitrate = (int) avgBandwidth;
                    }

                    // fillFactor = 1 / max(1, (current / reference)^10). It gives the full step
                    // while current is at or under the reference and shrinks fast above it. At 1.1
                    // times the reference it is about 0.386, turning a 65,000 step into about
                    // 25,000.
                    double fillFactor = (double) currentBitrate / (double) referenceBitrate;
                    fillFactor = Math.pow(fillFactor, 10.0);
                    if (fillFactor < 1.0) fillFactor = 1.0;
                    fillFactor = 1.0 / fillFactor;


                    if (bitrate < 50) {
                        bitrate = currentBitrate + bitrate; // if difference is really small, use a fixed step
                    } else {
                        bitrate = currentBitrate + (int) (fillFactor * bitrate);

                    }

                    if (bitrate > settings.GetMaximumBitrate()) {
                        bitrate = settings.GetMaximumBitrate();
                    }
                    currentBitrate = bitrate;

                    recommendedBitrate = currentBitrate;
                } else if (avgBuffer > 0.1) {

                    // The cut is current times (avgBuffer - 0.075), which is more than 2.5% here
                    // because avgBuffer exceeds 0.1. For example, avgBuffer 0.2 on 1,000,000 gives
                    // 875,000.
                    double decreaseRatio = avgBuffer - 0.075;
                    bitrate = (int) (currentBitrate - ((double) currentBitrate * decreaseRatio));

                    if (avgBandwidth > (double) referenceBitrate) {
                        referenceBitrate = (int) avgBandwidth;
                    } else if (referenceBitrate == initialVideoBitrate && avgBandwidth < (double) initialVideoBitrate) {
                        referenceBitrate = (int) avgBandwidth;
                    }

                    // A target above the bandwidth estimate is moved halfway toward it; with
                    // 600,000 available, 875,000 becomes 737,500.
                    if (bitrate > avgBandwidth) bitrate = (int) ((avgBandwidth + bitrate) / 2.0);

                    //keep at least the minimum bitrate
                    if (bitrate < settings.GetMinimumBitrate()) {
                        bitrate = settings.GetMinimumBitrate();
                    }
                    currentBitrate = bitrate;
                    Logging.log(Logging.LogLevel.DEBUG, "ABCBITRATE", "2 : " + bitrate);

                    //flush buffers if the new bitrate fell below the threshold share of the previous one
                    if (bitrate > settings.GetMinimumBitrate()) {
                        // The new bitrate as a percentage of the previous one. For example,
                        // 737,500 after 1,000,000 gives 73, which is not below the default
                        // threshold of 50, so there is no flush. A result clamped to the minimum
                        // skips this check and never requests a flush.
                        double heavyDecrementRatio = (double) bitrate * 100.0 / (double) previousBitrate;
                        if ((int) heavyDecrementRatio < settings.GetFlushBufferThreshold()) {
                            flushBuffer = true;
                        }
                    }
                    recommendedBitrate = currentBitrate;
                }
                /*
                 * output the values to a log file
                 */
                if (nanoStream.getLogSettings().getLogEnabled() > 0) {

                    // When logging is enabled, each decision appends one line to
                    // adaptiveBitrate.log under the log path, opening and closing the file each
                    // time. The samplbuf value there is the raw ratio, not the deviation kept in
                    // sampleBuffer.
                    final String LOG_FILE = nanoStream.getLogSettings().getLogPath() + "/adaptiveBitrate.log";
                    Writer writer = null;
                    try {
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(LOG_FILE, true), "utf-8"));

                        writer.write("avgbuf: " + String.format("%.2f", avgBuffer * 100.0) + ", samplbuf: " + String.format("%.2f", (double) param2BufferedSamples / (double) param1BufferLength * 100.0 )+ ", bitrate: " + previousBitrate + ", new bitrate: " + bitrate + "\n");

                    } catch (final IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            writer.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }


        // Nonzero only when a decision took the raise or the cut branch.
        return recommendedBitrate;

    }

    /**
     * update video framerate in case of framerate reduction
     *
     * @param recommendedBitrate maximum possible bitrate according to network state
     * @return possible framerate
     */
    public int GetRecommendedFramerate(int recommendedBitrate) {
        int recommendedFramerate = 0;

        // Returns 0 when any input is not positive, so passing the 0 that GetRecommendedBitrate
        // returns for no change also yields 0.
        if (recommendedBitrate > 0 && initialVideoBitrate > 0 && desiredFramerate > 0) {
            final int defaultBitrate = 500000;
            // The threshold is the initial bitrate capped at 500,000; at or above it, the desired
            // framerate is kept.
            final int bitrateThreshold = Math.min(initialVideoBitrate, defaultBitrate);

            if (recommendedBitrate >= bitrateThreshold) {
                recommendedFramerate = desiredFramerate;
            } else {
                // Scales the framerate linearly below the threshold in integer arithmetic. For
                // example, desired 30, initial 800,000 and recommended 250,000 give 30 * 250,000 /
                // 500,000 = 15. The bitrate here is under 500,000, so the product fits in an int
                // for framerates up to about 4,000.
                int scaledFramerate = desiredFramerate * recommendedBitrate / bitrateThreshold;
                // A result just one frame below the desired rate is rounded up to it, so 29 of 30
                // becomes 30.
                if (1 == desiredFramerate - scaledFramerate) {
                    scaledFramerate = desiredFramerate;
                }

                //lowest framerate: 5
                recommendedFramerate = AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE;
                // Results under DEFAULT_MIN_FRAMERATE are raised to it, so a bitrate of 50,000,
                // which scales to 3, returns 5.
                if (scaledFramerate >= AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE) {
                    //highest framerate: desired framerate
                    recommendedFramerate = Math.min(scaledFramerate, desiredFramerate);
                }

                if (nanoStream.getLogSettings().getLogEnabled() > 0) {

                    // Logs only when the framerate was scaled, appending to the same file as the
                    // bitrate decisions.
                    final String LOG_FILE = nanoStream.getLogSettings().getLogPath() + "/adaptiveBitrate.log";
                    Writer writer = null;
                    try {
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(LOG_FILE, true), "utf-8"));

                        writer.write("recommendedFramerate: " + recommendedFramerate + ", desiredFramerate: " + desiredFramerate
                                + "\n");

                    } catch (final IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            writer.close();
                        } catch (Exception ex) {
                        }
                    }

                }
            }
        }
        return recommendedFramerate;
    }
}
