// Stand-in for the AMap location SDK's LocationManagerProxy: hands requests on to Android's
// LocationManager (network provider) and gives each fix to the listener as an AMapLocation with
// error code 0, its address taken from Android's Geocoder when that answers.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<AMapLocationListener, LocationListener> requests =
            new HashMap<AMapLocationListener, LocationListener>();
    private boolean gpsEnabled = true;

    private LocationManagerProxy(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /** The SDK's provider "lbs" is its network location; fixes come on the calling thread. */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        removeUpdates(listener);
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location, placeOf(location)));
            }

            @Override
            public void onStatusChanged(String name, int status, Bundle extras) {
                listener.onStatusChanged(name, status, extras);
            }

            @Override
            public void onProviderEnabled(String name) {
                listener.onProviderEnabled(name);
            }

            @Override
            public void onProviderDisabled(String name) {
                listener.onProviderDisabled(name);
            }
        };
        requests.put(listener, forward);
        // The provider argument is never read, so requests always go to Android's network
        // provider; the SDK also takes GPS.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, forward);
    }

    /**
     * Only stored, never read; the SDK adds GPS fixes when this is on.
     */
    public void setGpsEnable(boolean enable) {
        gpsEnabled = enable;
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = requests.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    /** Spelled as in the SDK: stops every request of this proxy. */
    public void destory() {
        for (LocationListener forward : requests.values()) {
            locationManager.removeUpdates(forward);
        }
        requests.clear();
    }

    private Address placeOf(Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> places = new Geocoder(context).getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            return places == null || places.isEmpty() ? null : places.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
