/*
 * Static helpers around Android system services: one hides the soft keyboard for an activity's
 * focused view, and two ask the package manager whether a package is installed or is a system app.
 * Both package checks treat a NameNotFoundException as a false answer instead of passing it on.
 */
package com.quavitec.intelligent.privacy.sentinel.utils.appsentry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.inputmethod.InputMethodManager;

public class SentinelUtils {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (activity.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {

        boolean installed = false;

        try {
            installed = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS) != null;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return installed;
    }

    public static boolean isSystem(String packageName, Context context) {

        boolean system = false;

        try {
            // True if either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set, so a preinstalled app
            // that has since been updated still counts as system.
            system = (context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return system;
    }

}
