// Stand-in for the Fabric SDK's Fabric: the entry point that starts crash reporting kits. The
// service is not available here, so with(...) starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
