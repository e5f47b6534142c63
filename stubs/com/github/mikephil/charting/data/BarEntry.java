// Stand-in for the MPAndroidChart library's BarEntry: a bar at x whose stacked values are drawn
// one on top of the other; getY() is the sum of the stack.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    public float[] getYVals() {
        return yVals;
    }

    public boolean isStacked() {
        return yVals != null;
    }

    /** Sum of the positive stack values (the bar's extent above zero). */
    public float getPositiveSum() {
        // An unstacked entry reports its own extent here, whereas MPAndroidChart leaves both sums
        // at zero when there are no stack values.
        if (yVals == null) {
            return Math.max(getY(), 0f);
        }
        float s = 0f;
        for (float v : yVals) {
            if (v > 0f) {
                s += v;
            }
        }
        return s;
    }

    /** Sum of the negative stack values as a positive number (the bar's extent below zero). */
    public float getNegativeSum() {
        if (yVals == null) {
            return Math.max(-getY(), 0f);
        }
        float s = 0f;
        for (float v : yVals) {
            if (v < 0f) {
                s -= v;
            }
        }
        return s;
    }

    private static float sum(float[] vals) {
        float s = 0f;
        if (vals != null) {
            for (float v : vals) {
                s += v;
            }
        }
        return s;
    }
}
