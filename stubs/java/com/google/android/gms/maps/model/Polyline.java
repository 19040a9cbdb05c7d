// Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps, not served by the
// registry): a line drawn on the stand-in GoogleMap; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final Collection<Polyline> shownIn;

    public Polyline(PolylineOptions options, Collection<Polyline> shownIn) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.shownIn = shownIn;
    }

    public void remove() {
        shownIn.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
