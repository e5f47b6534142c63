// Stand-in for the MPAndroidChart library's ChartAnimator: animates the x/y drawing phases (0..1)
// of a chart and asks the chart to redraw on every step.
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

/**
 * Each animate call sets the phase it animates to 0, then runs a 0-to-1 ValueAnimator whose eased
 * value becomes that phase. The chart's redraw listener goes on one animator only, and when
 * durations are equal that is the y animator.
 */
public class ChartAnimator {

    private final ValueAnimator.AnimatorUpdateListener mListener;
    private float mPhaseX = 1f;
    private float mPhaseY = 1f;

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        mListener = listener;
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }

    public void animateXY(int durationMillisX, int durationMillisY, final Easing.EasingOption easingX,
                          final Easing.EasingOption easingY) {
        ValueAnimator x = phaseAnimator(durationMillisX, easingX, true);
        ValueAnimator y = phaseAnimator(durationMillisY, easingY, false);
        // The longer animation drives the redraws.
        if (durationMillisX > durationMillisY) {
            x.addUpdateListener(mListener);
        } else {
            y.addUpdateListener(mListener);
        }
        x.start();
        y.start();
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator y = phaseAnimator(durationMillis, easing, false);
        y.addUpdateListener(mListener);
        y.start();
    }

    private ValueAnimator phaseAnimator(int duration, final Easing.EasingOption easing, final boolean xPhase) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, duration));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = Easing.ease(easing, (Float) animation.getAnimatedValue());
                if (xPhase) {
                    mPhaseX = phase;
                } else {
                    mPhaseY = phase;
                }
            }
        });
        if (xPhase) {
            mPhaseX = 0f;
        } else {
            mPhaseY = 0f;
        }
        return animator;
    }
}
