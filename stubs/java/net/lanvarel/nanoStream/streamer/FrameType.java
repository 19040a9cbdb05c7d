// Stands in for the closed nanoStream SDK (enum FrameType): the kind of a received video frame.
package net.lanvarel.nanoStream.streamer;

public enum FrameType {
    FRAME_I
}
