// Stands in for the closed nanoStream SDK (class Resolution): a video size in pixels.
package net.lanvarel.nanoStream.streamer;

public class Resolution {
    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Parses "WIDTHxHEIGHT", e.g. "1280x720".
     */
    public Resolution(String resolution) {
        String[] parts = resolution.trim().toLowerCase().split("x");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Resolution must be WIDTHxHEIGHT: " + resolution);
        }
        this.width = Integer.parseInt(parts[0].trim());
        this.height = Integer.parseInt(parts[1].trim());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
