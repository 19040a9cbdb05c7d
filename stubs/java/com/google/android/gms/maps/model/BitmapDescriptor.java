// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps, not served by
// the registry): a default marker icon of the given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
