// Stand-in for Crashlytics (not the real library): crash reporting is a service, not rebuilt;
// this kit does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
