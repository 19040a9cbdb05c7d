// Stands in for the closed nanoStream SDK (class DeviceProperties): the result flags of the
// streamer's device check and the version of that check.
package net.lanvarel.nanoStream.streamer;

public class DeviceProperties {
    /** Version of the device check that nanoStream.getDeviceProperties() runs. */
    static final int CHECK_VERSION = 1;

    private final int flags;
    private final int version;

    public DeviceProperties(int flags) {
        this.flags = flags;
        this.version = CHECK_VERSION;
    }

    public int getFlags() {
        return flags;
    }

    public int getVersion() {
        return version;
    }
}
