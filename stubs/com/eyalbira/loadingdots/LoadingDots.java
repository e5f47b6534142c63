// Stand-in for the LoadingDots library's LoadingDots: a row of three dots that jump one after
// another. It plays by itself while it is shown (auto play) and stops when hidden or detached;
// startAnimation()/stopAnimation() start and stop it by hand.
package com.eyalbira.loadingdots;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

public class LoadingDots extends LinearLayout {

    private static final int DOTS_COUNT = 3;
    private static final long LOOP_DURATION = 600L * DOTS_COUNT;

    private final View[] mDots = new View[DOTS_COUNT];
    private final float mJumpHeight;
    private ValueAnimator mAnimator;

    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Nothing is read from attrs in this stub. Dot count, size, spacing, colour, jump height
        // and loop timing are fixed, and auto play is always on. The library reads all of these
        // from its XML attributes, including whether to auto play.
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (8 * density);
        int space = (int) (4 * density);
        mJumpHeight = 4 * density;
        setPadding(getPaddingLeft(), Math.max(getPaddingTop(), (int) mJumpHeight), getPaddingRight(), getPaddingBottom());
        for (int i = 0; i < DOTS_COUNT; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.GRAY);
            View dot = new View(context);
            dot.setBackground(circle);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(space, 0, space, 0);
            addView(dot, lp);
            mDots[i] = dot;
        }
    }

    /** Starts (or keeps) the jumping dots. */
    public final void startAnimation() {
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, DOTS_COUNT);
        mAnimator.setDuration(LOOP_DURATION);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                for (int i = 0; i < DOTS_COUNT; i++) {
                    // dot i jumps during [i, i + 1) of the loop
                    float local = t - i;
                    float lift = local >= 0f && local < 1f ? (float) Math.sin(Math.PI * local) : 0f;
                    mDots[i].setTranslationY(-lift * mJumpHeight);
                }
            }
        });
        mAnimator.start();
    }

    /** Stops the dots and puts them back in line. */
    public final void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        for (View dot : mDots) {
            dot.setTranslationY(0f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isShown()) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mDots == null || mDots[DOTS_COUNT - 1] == null) {
            return; // still being constructed
        }
        if (isAttachedToWindow() && isShown()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }
}
