// Stand-in for Fabric's Kit (not the real library): crash reporting is a service, not rebuilt.
package io.fabric.sdk.android;

public abstract class Kit {
}
