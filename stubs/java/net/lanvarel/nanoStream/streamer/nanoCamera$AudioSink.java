// Stands in for the closed nanoStream SDK (class nanoCamera$AudioSink, the audio output the player
// writes decoded PCM to). A plain stand-in: it keeps its format and counts what is written, and
// plays nothing. NanostreamPlayerImpl names it nanoCamera$AudioSink, so it is a top-level class
// of that name (javac does not resolve a nested class by its binary name).
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;
import android.media.MediaFormat;

public class nanoCamera$AudioSink {
    private final Object owner;
    private final int streamType;
    private int sampleRate;
    private int channelConfig;
    private final int encoding;
    private final int bufferSize;
    private final int mode;
    private boolean playing;
    private boolean released;
    private long bytesWritten;

    public nanoCamera$AudioSink(Object owner, int streamType, int sampleRate, int channelConfig, int encoding, int bufferSize, int mode) {
        this.owner = owner;
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.encoding = encoding;
        this.bufferSize = bufferSize;
        this.mode = mode;
    }

    public void play() {
        if (!released) {
            playing = true;
        }
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        released = true;
    }

    /** Takes the bytes while playing and returns their count, 0 otherwise. */
    public int write(byte[] data, int offset, int size) {
        if (!playing || size <= 0 || offset < 0 || offset + size > data.length) {
            return 0;
        }
        bytesWritten += size;
        return size;
    }

    /** Follows the decoder's output format (sample rate, channel count). */
    public void setFormat(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelConfig = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        }
    }
}
