// Stands in for the closed nanoStream SDK (class nanoCamera with its nested AudioSink, the audio
// output the player writes decoded PCM to; only AudioSink is used). A plain stand-in: it takes
// what is written while playing, and plays nothing.
package net.lanvarel.nanoStream.streamer;

import android.media.MediaFormat;

public class nanoCamera {
    public static class AudioSink {
        private boolean playing;
        private boolean released;

        public AudioSink(Object owner, int streamType, int sampleRate, int channelConfig, int encoding, int bufferSize, int mode) {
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
            return size;
        }

        /** The decoder's output format: nothing is played, so nothing follows it. */
        public void setFormat(MediaFormat format) {
        }
    }
}
