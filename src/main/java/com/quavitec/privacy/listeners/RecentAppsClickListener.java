/*
 * Callback through which a recent-apps row hands over the GreenLightApp whose star was tapped.
 */
package com.quavitec.privacy.listeners;

import com.quavitec.intelligent.privacy.sentinel.models.profile.GreenLightApp;

/**
 * Click on the star of a recent-apps row.
 */
public interface RecentAppsClickListener {

    void onStarAppSelected(GreenLightApp app);
}
