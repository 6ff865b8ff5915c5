// Stand-in for the Fabric SDK (not the real library): crash reporting is a service, not rebuilt;
// with() does nothing but let the app start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {}

    public static Fabric with(Context context, Kit... kits) { return new Fabric(); }
}
