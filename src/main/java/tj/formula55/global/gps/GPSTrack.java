/*
 * Registers one LocationListener with every enabled provider, takes the current fix from their
 * last known locations, and answers latitude, longitude and a reverse-geocoded address from that
 * fix. After construction the fix changes only through setLocation, so whoever receives the
 * listener's updates has to pass them in. stopUsingGPS detaches the same listener that was
 * registered.
 */
package tj.formula55.global.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import tj.formula55.global.MainActivity;

/**
 * The device's location from its GPS and network providers. Callers hold the location
 * permission before they create one.
 */
@SuppressLint("MissingPermission")
public class GPSTrack {

    /**
     * Updates come at most once a minute, and only after a move of at least 100 metres; both
     * limits apply to every provider.
     */
    private static final long MIN_TIME_MS = 60_000;
    private static final float MIN_DISTANCE_M = 100;

    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final LocationListener listener;
    private boolean canGetLocation;
    private Location location;

    public GPSTrack(MainActivity activity, LocationListener listener) {
        this.listener = listener;
        // With the English locale, the geocoder returns country names in English, e.g.
        // "Tajikistan".
        geocoder = new Geocoder(activity, Locale.ENGLISH);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Network is asked before GPS, so when both have a last known location the GPS one
        // overwrites the network one.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // This is set as soon as any provider is enabled, even if neither has a fix yet;
                // in that case the getters return 0.
                canGetLocation = true;
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    location = last;
                }
            }
        }
        // With both providers off, nothing is registered and the activity is asked to prompt the
        // user to turn location on.
        if (!canGetLocation) {
            activity.showEnableLocation();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // 0 stands for no fix, so a missing fix reads as 0,0.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Removes the listener from every provider it was registered with; canGetLocation and the last
     * fix stay as they were.
     */
    public void stopUsingGPS() {
        locationManager.removeUpdates(listener);
    }

    /** The first address found for the current location, or null. */
    public Address getAddress() {
        if (location == null) {
            return null;
        }
        try {
            // Asks for at most one result, and this Geocoder call blocks while it looks the
            // address up. An IllegalArgumentException means a latitude or longitude is out of
            // range; both kinds of failure fall back to null, the same as an empty list.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
