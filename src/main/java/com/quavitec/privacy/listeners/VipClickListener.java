/*
 * Two callbacks for the VIP picker: hideList takes no arguments, and onVipSelected passes the
 * chosen Rule.
 */
package com.quavitec.privacy.listeners;

import com.quavitec.privacy.helpers.blocker.Rule;

/**
 * Selection of an app in the VIP app list.
 */
public interface VipClickListener {

    void hideList();

    void onVipSelected(Rule rule);
}
