/*
 * Sets each page's alpha, translation and scale from its position relative to the current page,
 * where 0 is centred and 1 or -1 is one page away; pages further than one page away are hidden.
 */
package com.quavitec.privacy.views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Depth page animation: the page on the left slides as usual, while the page on the right stays in
 * place behind it, faded and scaled down by its distance (to MIN_SCALE one page away).
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) {
            // Off-screen to the left.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // Moving to the left: the default slide.
            page.setAlpha(1f);
            // Restores values set while the page was on the right, so a page swiped back returns
            // to full size and place.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 1) {
            // Right-hand page: fade, and cancel the slide so the page scales in place.
            page.setAlpha(1 - position);
            page.setTranslationX(pageWidth * -position);
            // Scale runs linearly from 1 at position 0 to MIN_SCALE at 1; at 0.5 it is 0.875.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            // Off-screen to the right.
            page.setAlpha(0f);
        }
    }
}
