// Stands in for the closed nanoStream SDK (class AudioSettings): the audio encoder settings.
package net.lanvarel.nanoStream.streamer;

public class AudioSettings {
    private int bitrate;
    private int channels;
    private int samplerate;

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setSamplerate(int samplerate) {
        this.samplerate = samplerate;
    }
}
