// Stand-in for the MPAndroidChart library's BarBuffer: the rectangles of one bar data set as
// {left, top, right, bottom} per bar (per stack value for stacked entries), first in values and,
// after the renderer's transform, in pixels.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {

    public final float[] buffer;
    protected int index = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected float mBarWidth = 1f;
    protected boolean mInverted = false;

    public BarBuffer(int size) {
        buffer = new float[size];
    }

    /** Number of floats that number the given data set's rectangles. */
    public static int sizeFor(IBarDataSet set) {
        int size = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float[] vals = set.getEntryForIndex(i).getYVals();
            size += 4 * (vals == null || vals.length == 0 ? 1 : vals.length);
        }
        return size;
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    /** Number of floats filled by the last feed. */
    public int size() {
        return index;
    }

    public void reset() {
        index = 0;
    }

    private void addBar(float left, float top, float right, float bottom) {
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    /** Fills the buffer with the value-space rectangles of the first phaseX part of the entries. */
    public void feed(IBarDataSet data) {
        reset();
        int count = (int) Math.ceil(data.getEntryCount() * phaseX);
        float half = mBarWidth / 2f;
        for (int i = 0; i < count && index < buffer.length; i++) {
            BarEntry e = data.getEntryForIndex(i);
            float x = e.getX();
            float left = x - half;
            float right = x + half;
            float[] vals = e.getYVals();
            if (vals == null || vals.length == 0) {
                float y = e.getY();
                float top = y >= 0f ? y : 0f;
                float bottom = y <= 0f ? y : 0f;
                if (mInverted) {
                    float t = top;
                    top = bottom;
                    bottom = t;
                }
                addBar(left, top * phaseY, right, bottom * phaseY);
                continue;
            }
            float posSum = 0f;
            float negSum = 0f;
            for (float v : vals) {
                float from;
                float to;
                if (v >= 0f) {
                    from = posSum;
                    to = posSum + v;
                    posSum = to;
                } else {
                    // This stub stacks negative values downward from zero. The library starts at
                    // minus the entry's negative sum and stacks upward, so negative segments come
                    // out in the opposite order.
                    from = negSum;
                    to = negSum + v;
                    negSum = to;
                }
                float top = Math.max(from, to);
                float bottom = Math.min(from, to);
                if (mInverted) {
                    float t = top;
                    top = bottom;
                    bottom = t;
                }
                if (index + 4 > buffer.length) {
                    break;
                }
                addBar(left, top * phaseY, right, bottom * phaseY);
            }
        }
    }
}
