// Stand-in for the Fabric SDK's Kit: a service (such as Crashlytics) that Fabric.with starts.
// The crash reporting service is not available here, so kits do nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
