package com.quavitec.privacy.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * A stateless singleton that consumes every touch, as the fragment's own touch handler does.
 */
public final class ApplyingAppProfilesTouchListener implements View.OnTouchListener {
    public static final ApplyingAppProfilesTouchListener INSTANCE = new ApplyingAppProfilesTouchListener();

    private ApplyingAppProfilesTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes the touch, so the view underneath gets no touch events.
        return true;
    }
}
