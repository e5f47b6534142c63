// Stand-in for the MPAndroidChart library's BarDataSet: bar entries (stacked when the entries
// carry several values) with stack labels for the legend.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    /**
     * Starts empty here, unlike MPAndroidChart, which starts with one placeholder label;
     * setStackLabels turns null into empty, where the library keeps the null.
     */
    private String[] mStackLabels = new String[0];

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    public int getStackSize() {
        int size = 1;
        for (BarEntry e : mValues) {
            float[] vals = e.getYVals();
            if (vals != null && vals.length > size) {
                size = vals.length;
            }
        }
        return size;
    }

    @Override
    public boolean isStacked() {
        return getStackSize() > 1;
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels != null ? labels : new String[0];
    }

    @Override
    public String[] getStackLabels() {
        return mStackLabels;
    }

    /** Bars span from the lowest negative stack sum to the highest positive one. */
    @Override
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (BarEntry e : mValues) {
            min = Math.min(min, e.getYVals() != null ? -e.getNegativeSum() : e.getY());
        }
        return min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (BarEntry e : mValues) {
            max = Math.max(max, e.getYVals() != null ? e.getPositiveSum() : e.getY());
        }
        return max;
    }
}
