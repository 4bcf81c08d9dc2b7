// Stand-in for Fabric's Kit: a feature (such as crash reporting) handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
