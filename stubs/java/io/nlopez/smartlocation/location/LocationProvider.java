// Stand-in for io.nlopez.smartlocation.location.LocationProvider (SmartLocation library, not served
// by the registry): the engine SmartLocation takes fixes from.
package io.nlopez.smartlocation.location;

import android.content.Context;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

public interface LocationProvider {
    void init(Context context, boolean logging);

    void start(OnLocationUpdatedListener listener, boolean oneFix);

    void stop();
}
