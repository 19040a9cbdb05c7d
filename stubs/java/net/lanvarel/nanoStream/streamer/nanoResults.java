// Stands in for the closed nanoStream SDK (class nanoResults): the result codes that the streamer,
// the player and the native RTMP layer (stubs/native/rtmpstream.c) return, with their texts.
package net.lanvarel.nanoStream.streamer;

public class nanoResults {
    public static final int N_OK = 0;
    public static final int N_INVALID_PARAMETER = -1;
    public static final int N_NOT_INITIALIZED = -2;
    public static final int N_FILE_ERROR = -3;
    /** Every licence is refused: this streamer build holds no licence check that can pass. */
    public static final int N_LICENSE_INVALID = -4;
    public static final int N_NOT_SUPPORTED = -5;
    public static final int N_END_OF_STREAM = 10;
    public static final int N_CAMERA_SWITCH_FAILED = 20;
    public static final int N_STREAM_NOT_FOUND = 206;
    public static final int N_PLAYBACK_COMPLETED = 207;

    public static String GetDescription(int code) {
        switch (code) {
            case N_OK:
                return "OK";
            case N_INVALID_PARAMETER:
                return "Invalid parameter";
            case N_NOT_INITIALIZED:
                return "Not initialized";
            case N_FILE_ERROR:
                return "Cannot open the recording file";
            case N_LICENSE_INVALID:
                return "License invalid: streaming is not allowed";
            case N_NOT_SUPPORTED:
                return "Not supported";
            case N_END_OF_STREAM:
                return "End of stream";
            case N_CAMERA_SWITCH_FAILED:
                return "Camera switch failed: no other camera available";
            case N_STREAM_NOT_FOUND:
                return "Stream not found";
            case N_PLAYBACK_COMPLETED:
                return "Playback completed";
            default:
                return "Unknown result " + code;
        }
    }
}
