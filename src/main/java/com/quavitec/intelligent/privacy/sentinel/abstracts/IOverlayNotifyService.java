package com.quavitec.intelligent.privacy.sentinel.abstracts;

import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayState;

/**
 * Callback from a detection engine into the service that owns it, called for each overlay state
 * the engine has detected.
 */
public interface IOverlayNotifyService {

    void processOverlayState(OverlayState overlayState);
}
