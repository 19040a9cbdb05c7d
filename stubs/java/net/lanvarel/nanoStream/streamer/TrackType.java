// Stands in for the closed nanoStream SDK (enum TrackType): the track numbers of the RTMP source.
package net.lanvarel.nanoStream.streamer;

public enum TrackType {
    TRACK_VIDEO(0),
    TRACK_AUDIO(1);

    private final int value;

    TrackType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
