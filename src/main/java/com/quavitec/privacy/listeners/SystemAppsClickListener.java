/*
 * Single callback that system-apps rows call with a Context so the screen reloads its list.
 */
package com.quavitec.privacy.listeners;

import android.content.Context;

/**
 * Asks the system-apps screen to reload its list after a row changed.
 */
public interface SystemAppsClickListener {

    void refreshSystemApps(Context context);
}
