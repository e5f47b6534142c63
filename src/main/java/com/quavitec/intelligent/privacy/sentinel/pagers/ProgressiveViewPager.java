/*
 * A ViewPager whose swiping can be switched on and off at runtime through swipeable. When it is
 * off, both touch hooks return false, so the pager neither intercepts nor consumes gestures and
 * its children still receive them.
 */
package com.quavitec.intelligent.privacy.sentinel.pagers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ProgressiveViewPager extends ViewPager {
    /**
     * Boxed Boolean that is unboxed on every touch, so it must not be set to null.
     */
    public Boolean swipeable = true;

    public ProgressiveViewPager(Context context) {
        super(context);
    }

    public ProgressiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.swipeable) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipeable) {
            try {
                // This runs on every touch event handled while swipeable, before paging. It is the
                // click call Android's accessibility checks expect from views that override
                // onTouchEvent.
                this.performClick();
                return super.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return false;
        }
    }
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setSwipeable(Boolean swipeable) {
        this.swipeable = swipeable;
    }
}
