// Stand-in for the Google Maps Android API (not the real library): only what the app calls.
// Settings are accepted and ignored.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
    public void setRotateGesturesEnabled(boolean enabled) {}
    public void setZoomGesturesEnabled(boolean enabled) {}
}
