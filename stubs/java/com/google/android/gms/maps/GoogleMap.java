// Stand-in for the Google Maps Android API (not the real library): only what the app calls.
// Keeps camera, markers and listeners; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);

    GoogleMap() {}

    /**
     * Map type, my-location layer and padding are ignored here, while the real map applies them,
     * and its setMyLocationEnabled throws a SecurityException without a location permission.
     */
    public void setMapType(int type) {}
    public void setMyLocationEnabled(boolean enabled) {}
    public void setPadding(int left, int top, int right, int bottom) {}
    public UiSettings getUiSettings() { return uiSettings; }

    public CameraPosition getCameraPosition() { return camera; }
    public void moveCamera(CameraUpdate update) { camera = update.position; }
    /** No animation: the camera is set at once. */
    public void animateCamera(CameraUpdate update) { camera = update.position; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), markers);
        markers.add(marker);
        return marker;
    }

    public void clear() { markers.clear(); }
}
