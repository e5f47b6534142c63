/*
 * Callback a Security tab row uses to hand over the Rule whose location icon was tapped.
 */
package com.quavitec.privacy.listeners;

import com.quavitec.privacy.helpers.blocker.Rule;

/**
 * Click on the location icon of a Security tab row.
 */
public interface SecurityTabAppItemClickListener {

    void onAppLocationClicked(Rule rule);
}
