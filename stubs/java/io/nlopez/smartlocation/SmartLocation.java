// Stand-in for io.nlopez.smartlocation.SmartLocation (SmartLocation library, not served by the
// registry). Location fixes come from the given LocationProvider (platform LocationManager), the
// GPS state from LocationManager.isProviderEnabled, and reverse geocoding from the platform Geocoder.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.nlopez.smartlocation.location.LocationProvider;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider;

public class SmartLocation {

    private static final String TAG = "SmartLocation";
    private static final int MAX_ADDRESSES = 5;

    private final Context context;
    private final boolean logging;
    private LocationProvider provider;

    private SmartLocation(Context context, boolean logging) {
        this.context = context;
        this.logging = logging;
    }

    public static SmartLocation with(Context context) {
        return new Builder(context).build();
    }

    /** Control over the provider this instance last used (a new default provider at first). */
    public LocationControl location() {
        if (provider == null) {
            provider = new LocationGooglePlayServicesProvider();
            provider.init(context, logging);
        }
        return new LocationControl(provider);
    }

    public LocationControl location(LocationProvider provider) {
        this.provider = provider;
        provider.init(context, logging);
        return new LocationControl(provider);
    }

    public GeocodingControl geocoding() {
        return new GeocodingControl();
    }

    public static class Builder {
        private final Context context;
        private boolean logging;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder logging(boolean logging) {
            this.logging = logging;
            return this;
        }

        public SmartLocation build() {
            return new SmartLocation(context, logging);
        }
    }

    public class LocationControl {
        private final LocationProvider provider;
        private boolean oneFix;

        LocationControl(LocationProvider provider) {
            this.provider = provider;
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        public void start(OnLocationUpdatedListener listener) {
            provider.start(listener, oneFix);
        }

        public void stop() {
            provider.stop();
        }

        public LocationState state() {
            return new LocationState();
        }
    }

    public class LocationState {
        public boolean isGpsAvailable() {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    public class GeocodingControl {
        /**
         * Looks the location up with the platform Geocoder and hands the addresses on; a failed
         * lookup gives an empty list.
         */
        public void reverse(Location location, OnReverseGeocodingListener listener) {
            List<Address> addresses = null;
            try {
                addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), MAX_ADDRESSES);
            } catch (IOException | IllegalArgumentException e) {
                if (logging) {
                    Log.d(TAG, "reverse geocoding failed: " + e.getMessage());
                }
            }
            listener.onAddressResolved(location, addresses != null ? addresses : new ArrayList<Address>());
        }

        /** Lookups run to completion inside reverse(), so none is left to cancel. */
        public void stop() {
        }
    }
}
