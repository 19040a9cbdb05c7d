// Stand-in for io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
// (SmartLocation library, not served by the registry). Instead of the fused provider it hands on to
// the platform's LocationManager: GPS when enabled, else the network provider. A one-fix start
// delivers that provider's last known location, or else asks for a single update.
package io.nlopez.smartlocation.location.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.location.LocationProvider;

public class LocationGooglePlayServicesProvider implements LocationProvider {

    private static final String TAG = "LocationProvider";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private boolean logging;
    private boolean checkLocationSettings;
    private LocationListener platformListener;

    /**
     * In this stub the flag is only logged. In the library, with the flag on, start() first checks
     * the location settings through Google Play services and can ask the user to change them.
     */
    public void setCheckLocationSettings(boolean checkLocationSettings) {
        this.checkLocationSettings = checkLocationSettings;
    }

    @Override
    public void init(Context context, boolean logging) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.logging = logging;
    }

    @Override
    public void start(final OnLocationUpdatedListener listener, final boolean oneFix) {
        stop();
        String provider = enabledProvider();
        if (provider == null) {
            // With no provider on there is no fix; the settings check has no dialog to show here.
            log("no location provider enabled (settings check " + checkLocationSettings + ")");
            return;
        }
        log("start " + provider + (oneFix ? " one fix" : " updates"));
        // A cached fix is posted to the main thread in place of a new fix, whereas the library's
        // one-fix request asks the fused provider for a single new update.
        final Location last = oneFix ? locationManager.getLastKnownLocation(provider) : null;
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationUpdated(last);
                }
            });
            return;
        }
        platformListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (oneFix) {
                    platformListener = null;
                }
                listener.onLocationUpdated(location);
            }
        };
        if (oneFix) {
            locationManager.requestSingleUpdate(provider, platformListener, Looper.getMainLooper());
        } else {
            locationManager.requestLocationUpdates(provider, 0L, 0f, platformListener, Looper.getMainLooper());
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (platformListener != null && locationManager != null) {
            locationManager.removeUpdates(platformListener);
        }
        platformListener = null;
    }

    private String enabledProvider() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
