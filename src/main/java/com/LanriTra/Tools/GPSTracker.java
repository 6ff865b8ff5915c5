/*
 * Gives the device's newest known location from the GPS and network providers. startUsingGPS
 * registers this object with both providers, and each update from either one lands in the same
 * field through onLocationChanged. getLocation returns that field once an update has arrived, and
 * before that compares the providers' last known fixes. stopUsingGPS removes both registrations
 * with one call, since they share this listener.
 */
package com.LanriTra.Tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the device location through the GPS and network providers. It may be built before its
 * context is ready: the location manager is only asked for when a location is first needed.
 */
public class GPSTracker implements LocationListener {

    /**
     * Passed to both providers as the minimum time and distance between updates: 10 000 ms and 10
     * m.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startUsingGPS() {
        LocationManager locationManager = getLocationManager();
        // Both providers write to the one field, so the newest update of either wins, whatever its
        // accuracy.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
    }

    public void stopUsingGPS() {
        getLocationManager().removeUpdates(this);
    }

    /**
     * The newest fix: the last update, or else the newest last known location of the two providers.
     */
    public Location getLocation() {
        if (location == null) {
            LocationManager locationManager = getLocationManager();
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The newer fix by time wins; for example, gps at time 1000 and network at 2000
            // returns network. When gps is null, network is returned even if it is null too.
            if (gps == null || (network != null && network.getTime() > gps.getTime())) {
                return network;
            }
            return gps;
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
