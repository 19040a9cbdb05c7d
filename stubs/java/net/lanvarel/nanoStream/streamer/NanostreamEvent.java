// Stands in for the closed nanoStream SDK (class NanostreamEvent): an event of the streamer, the
// player or the RTMP layer. Type 0 is a status, 1 the output statistics, 3 an error; the code is
// one of nanoResults.
package net.lanvarel.nanoStream.streamer;

public class NanostreamEvent {
    private final int type;
    private final int code;
    private final int param1;
    private final int param2;
    private final long param3;
    private final int param4;

    public NanostreamEvent(int type, int code) {
        this(type, code, 0, 0, 0L, 0);
    }

    /**
     * Statistics: param1 output buffer size, param2 its fill, param3 output bitrate, param4
     * framerate.
     */
    public NanostreamEvent(int type, int code, int param1, int param2, long param3, int param4) {
        this.type = type;
        this.code = code;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
    }

    public int GetType() {
        return type;
    }

    public int GetCode() {
        return code;
    }

    public int GetParam1() {
        return param1;
    }

    public int GetParam2() {
        return param2;
    }

    public long GetParam3() {
        return param3;
    }

    public String GetDescription() {
        if (type == 1) {
            return "buffer " + param2 + "/" + param1 + ", bitrate " + param3 + ", framerate " + param4;
        }
        return nanoResults.GetDescription(code);
    }
}
