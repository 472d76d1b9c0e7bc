// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK): the type of the kits Fabric.with takes
// (Crashlytics is one).
package io.fabric.sdk.android;

/**
 * Empty here, unlike the SDK's Kit, which declares abstract methods.
 */
public abstract class Kit {
}
