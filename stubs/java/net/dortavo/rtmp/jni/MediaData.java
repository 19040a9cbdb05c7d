// Stands in for the closed nanoStream SDK (class MediaData of its native RTMP layer): one media
// packet that the native side fills in; the buffer is a heap buffer (its array is read).
package net.dortavo.rtmp.jni;

import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.FrameType;

public class MediaData {
    public ByteBuffer buffer;
    public int datasize;
    public long pts;
    public long dts;
    public boolean config;
    public FrameType frameType;

    public void init(int size) {
        buffer = ByteBuffer.allocate(size);
        datasize = 0;
    }
}
