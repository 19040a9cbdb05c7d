// Stands in for the closed nanoStream SDK (class RotationHelper): the device's natural orientation
// and the stream rotation that belongs to a screen orientation.
package net.lanvarel.nanoStream.streamer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class RotationHelper {

    /**
     * Configuration.ORIENTATION_LANDSCAPE when the device is landscape at display rotation 0
     * (tablets), otherwise ORIENTATION_PORTRAIT.
     */
    public static int getDeviceDefaultOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int orientation = context.getResources().getConfiguration().orientation;
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) != turned) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Rotation for an ActivityInfo.SCREEN_ORIENTATION_* value: portrait 90, landscape 0, reverse
     * portrait 270, reverse landscape 180; one step less on a device whose natural orientation is
     * landscape. Null for any other value.
     */
    public static Rotation getRotation(int screenOrientation, boolean defaultOrientationLandscape) {
        int degrees;
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                degrees = 90;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                degrees = 0;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                degrees = 270;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                degrees = 180;
                break;
            default:
                return null;
        }
        if (defaultOrientationLandscape) {
            degrees = (degrees + 270) % 360;
        }
        for (Rotation rotation : Rotation.values()) {
            if (rotation.getDegrees() == degrees) {
                return rotation;
            }
        }
        return null;
    }
}
