/*
 * Test helpers that build app state directly. They add fake installed packages to the shadow
 * package manager, write access records through the app's DatabaseHelper as the blocker would,
 * store subscription preferences, and launch activities with the main looper drained. Everything
 * uses the single application from RuntimeEnvironment, so records made here are seen by the
 * screens under test.
 */
package com.quavitec.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.blocker.Packet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import static org.robolectric.Shadows.shadowOf;

/**
 * What the blocker stores, written through the same DatabaseHelper calls BlockerService makes, and
 * the activation attributes the app stores; plus waiting for the screens' background work.
 */
public final class BlockerRecords {

    /**
     * A counter added to each packet's time, so records made in one loop get strictly increasing
     * timestamps even within the same millisecond.
     */
    private static long clock;

    private BlockerRecords() {
    }

    public static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** An installed app with this uid, as the package manager reports it. */
    public static void installApp(String packageName, int uid, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.enabled = true;
        info.applicationInfo.nonLocalizedLabel = label;
        // Registering the uid as well lets code that maps a uid back to a package find this one.
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /** Connection attempts of uid to host, as BlockerService records them (DatabaseHelper.updateAccess). */
    public static void access(int uid, String packageName, String host, boolean allowed, int times) {
        for (int i = 0; i < times; i++) {
            Packet packet = new Packet();
            packet.time = System.currentTimeMillis() + (clock++); // in recording order
            packet.version = 4;
            packet.protocol = 6;
            packet.daddr = "192.0.2.1";
            packet.dport = 443;
            packet.uid = uid;
            packet.allowed = allowed;
            // Blocked packets carry the standard protection flag; allowed ones carry none.
            packet.protectionFlagValue = allowed ? 0 : DatabaseHelper.FLAG_STANDARD;
            DatabaseHelper.getInstance(context()).updateAccess(packet, host, packageName);
        }
    }

    /** The activation attributes of a paid device, as the app stores them. */
    public static void subscribe() {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // screens opened next see a paid device.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("devicePhase", "PREMIUM")
                .putLong("SubscriptionEndDate", System.currentTimeMillis() + 86400000L)
                .apply();
    }

    /** Opens the screen the intent names, as the system does for a user. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name an explicit
        // activity; a missing component or unknown class throws.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Draining the main looper runs work posted during setup, so the returned screen has
        // already handled it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> cls) throws Exception {
        return open(new Intent(context(), cls));
    }

    /** The activity the screen started last, or null. */
    public static Intent started(Activity activity) {
        // Removes what it returns, so a second call does not return the same intent.
        return shadowOf(activity).getNextStartedActivity();
    }
}
