// Stands in for the closed nanoStream SDK (class nanoStream): the live encoder. A plain stand-in:
// it keeps its settings and the camera state (facing, zoom, torch, focus, rotations) but drives
// no camera, encoder or network. Its licence check refuses every licence, so init() and start()
// always end in a NanostreamException with nanoResults.N_LICENSE_INVALID.
package net.lanvarel.nanoStream.streamer;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class nanoStream {

    public enum EncoderState {
        CREATED,
        RUNNING,
        STOPPED
    }

    public enum VideoSourceType {
        INTERNAL_BACK,
        INTERNAL_FRONT
    }

    /** Zoom steps of the stand-in camera, in hundredths (150 = 1.5x). */
    private static final List<Integer> ZOOM_RATIOS = Collections.unmodifiableList(Arrays.asList(100, 125, 150, 200, 250, 300, 400));

    private static Logging.LogSettings logSettings = new Logging.LogSettings(Logging.LogLevel.ERROR, 0);

    private final nanoStreamSettings settings;
    private EncoderState state = EncoderState.CREATED;
    private DeviceProperties deviceProperties;
    private Rotation previewRotation = Rotation.ROTATION_0;
    private Rotation streamRotation = Rotation.ROTATION_0;
    private AspectRatio aspectRatio;
    private VideoSourceType facing;
    private boolean torchEnabled;
    private int zoom;
    private Rect focusArea;
    private boolean focusLocked;

    /**
     * Refuses settings with neither video nor audio, or with neither RTMP nor MP4 output.
     */
    public nanoStream(nanoStreamSettings settings) throws NanostreamException {
        if ((!settings.getHaveVideo() && !settings.getHaveAudio()) || (!settings.getSendRtmp() && !settings.getRecordMp4())) {
            throw new NanostreamException(nanoResults.N_INVALID_PARAMETER);
        }
        this.settings = settings;
        VideoSettings videoSettings = settings.getVideoSettings();
        facing = videoSettings.getVideoSourceType() != null ? videoSettings.getVideoSourceType() : VideoSourceType.INTERNAL_BACK;
        aspectRatio = videoSettings.getAspectRatio();
        toggleTorch(videoSettings.getUseTorch());
        if (settings.getLogSettings() != null) {
            logSettings = settings.getLogSettings();
            Logging.setApplicationLogLevel(logSettings.getLogLevel());
            Logging.enableLog(logSettings.getLogEnabled());
        }
    }

    /** Log settings of the last nanoStream built (ERROR, file log off until then). */
    public static Logging.LogSettings getLogSettings() {
        return logSettings;
    }

    /** The device check finds nothing to flag on the stand-in device. */
    public static DeviceProperties getDeviceProperties() {
        return new DeviceProperties(0);
    }

    /** No licence key is valid here: the check refuses every licence, including an empty one. */
    private void checkLicense() throws NanostreamException {
        Logging.log(Logging.LogLevel.ERROR, "nanoStream", "license refused");
        throw new NanostreamException(nanoResults.N_LICENSE_INVALID);
    }

    /** The licence check comes first and refuses, so the state stays CREATED. */
    public void init() throws NanostreamException {
        checkLicense();
    }

    public void start() throws NanostreamException {
        checkLicense();
    }

    public void stop() {
        if (state == EncoderState.RUNNING) {
            state = EncoderState.STOPPED;
        }
    }

    public void release() {
        stop();
        torchEnabled = false;
        zoom = 0;
        focusArea = null;
        focusLocked = false;
    }

    public boolean hasState(EncoderState encoderState) {
        return state == encoderState;
    }

    /** The size the camera delivers: the requested resolution; null without video. */
    public Resolution getVideoSourceFormat() {
        return settings.getHaveVideo() ? settings.getVideoSettings().getResolution() : null;
    }

    public void setDeviceProperties(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public void setPreviewRotation(Rotation rotation) {
        if (rotation != null) {
            previewRotation = rotation;
        }
    }

    public boolean setStreamRotation(Rotation rotation) {
        if (rotation == null) {
            return false;
        }
        streamRotation = rotation;
        return true;
    }

    public boolean setAspectRatio(AspectRatio aspectRatio) {
        if (aspectRatio == null) {
            return false;
        }
        this.aspectRatio = aspectRatio;
        return true;
    }

    public boolean hasZoom() {
        return settings.getHaveVideo();
    }

    public List<Integer> getZoomRatios() {
        return ZOOM_RATIOS;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int step) {
        zoom = Math.max(0, Math.min(step, ZOOM_RATIOS.size() - 1));
    }

    /** Switches between the back and the front camera; the front one has no torch. */
    public void rotateCamera() throws NanostreamException {
        if (!settings.getHaveVideo()) {
            throw new NanostreamException(nanoResults.N_CAMERA_SWITCH_FAILED);
        }
        facing = facing == VideoSourceType.INTERNAL_BACK ? VideoSourceType.INTERNAL_FRONT : VideoSourceType.INTERNAL_BACK;
        zoom = 0;
        torchEnabled = false;
    }

    /** The torch lights only on the back camera of a video stream. */
    public void toggleTorch(boolean enable) {
        torchEnabled = enable && settings.getHaveVideo() && facing == VideoSourceType.INTERNAL_BACK;
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    public void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
        focusArea = toCameraArea(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight);
        focusLocked = false;
    }

    public void setFocusLockArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
        focusArea = toCameraArea(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight);
        focusLocked = true;
    }

    /** Maps a preview point to a focus rectangle in camera coordinates (-1000..1000 on each axis). */
    private static Rect toCameraArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight) {
        int centerX = previewWidth > 0 ? x * 2000 / previewWidth - 1000 : 0;
        int centerY = previewHeight > 0 ? y * 2000 / previewHeight - 1000 : 0;
        int halfWidth = (int) (focusWidth * areaMultiple / 2);
        int halfHeight = (int) (focusHeight * areaMultiple / 2);
        return new Rect(Math.max(-1000, centerX - halfWidth), Math.max(-1000, centerY - halfHeight),
                Math.min(1000, centerX + halfWidth), Math.min(1000, centerY + halfHeight));
    }
}
