/*
 * Extends FragmentLifeCycle with hooks through which a fragment is told to refresh its app lists
 * or slots, or to handle an event sent from a parent fragment to a child.
 */
package com.quavitec.privacy.abstracts;

import android.content.Context;

import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.events.VipParentFragmentToVipChildFragmentEvent;

public interface VipFragmentLifeCycle extends FragmentLifeCycle {

    void refreshAvailableApps(Context context, VipNavigationEvent event);

    void refreshSelectedAppSlots(Context context);

    void onMessageFragment(Context context, VipParentFragmentToVipChildFragmentEvent event);

}
