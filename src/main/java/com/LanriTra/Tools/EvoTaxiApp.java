/*
 * At process start, initializes Crashlytics crash reporting through Fabric, then creates the
 * AppDelegate singleton with the application context.
 */
package com.LanriTra.Tools;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class EvoTaxiApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        AppDelegate.create(getApplicationContext());
    }
}
