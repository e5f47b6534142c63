// Stand-in for the Crashlytics crash reporting kit. The service is not available here: the kit
// reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
