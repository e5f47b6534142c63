package com.quavitec.privacy.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * A stateless singleton that forwards every touch to the fragment's handler.
 */
public final class ApplyingAppProfilesTouchListener implements View.OnTouchListener {
    public static final ApplyingAppProfilesTouchListener INSTANCE = new ApplyingAppProfilesTouchListener();

    private ApplyingAppProfilesTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ApplyingAppProfilesAnimationFragment._lambda$onViewCreated$0(view, motionEvent);
        // Returning true consumes the touch, so the view underneath gets no touch events.
        return true;
    }
}
