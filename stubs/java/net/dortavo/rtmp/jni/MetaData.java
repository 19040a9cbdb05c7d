// Stands in for the closed nanoStream SDK (class MetaData of its native RTMP layer): the latest
// stream metadata as JSON text and its timestamp, filled in by the native side.
package net.dortavo.rtmp.jni;

public class MetaData {
    public String metaData = "";
    public long pts;
}
