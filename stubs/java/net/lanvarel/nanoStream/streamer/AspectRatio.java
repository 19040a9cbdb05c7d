// Stands in for the closed nanoStream SDK (enum AspectRatio): the aspect ratio of the stream.
package net.lanvarel.nanoStream.streamer;

public enum AspectRatio {
    RATIO_4_3,
    RATIO_3_4
}
