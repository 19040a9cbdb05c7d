// Stands in for the closed nanoStream SDK (enum Rotation): a rotation in clockwise degrees.
package net.lanvarel.nanoStream.streamer;

public enum Rotation {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }
}
