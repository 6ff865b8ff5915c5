// Stand-in for the Google Maps Android API (not the real library): only what the app calls.
// A plain view: a tap reports the LatLng under it to the map-click listener
// (Web Mercator, 256dp * 2^zoom world, view centre = camera target).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) { super(context); }
    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public GoogleMap getMap() { return map; }

    public void onCreate(Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onLowMemory() {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.mapClickListener != null) {
            map.mapClickListener.onMapClick(latLngAt(event.getX(), event.getY()));
        }
        return true;
    }

    /**
     * Ignores the camera's tilt and bearing, which the real projection applies. Example: zoom 0
     * makes a 256dp world, so at target (0,0) a tap 128dp right of centre gives longitude 180,
     * wrapped to -180.
     */
    private LatLng latLngAt(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double world = 256 * Math.pow(2, camera.zoom);
        float density = getResources().getDisplayMetrics().density;
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double px = (camera.target.longitude + 180) / 360 * world + (x - getWidth() / 2f) / density;
        double py = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world
                + (y - getHeight() / 2f) / density;
        double lng = px / world * 360 - 180;
        lng = ((lng + 180) % 360 + 360) % 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
        return new LatLng(lat, lng);
    }
}
