// Stand-in for the Google Maps Android API (not the real library): only what the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    /** Nothing to set up; 0 is success. */
    public static int initialize(Context context) { return 0; }
}
