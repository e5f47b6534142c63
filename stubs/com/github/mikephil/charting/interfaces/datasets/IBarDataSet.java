// Stand-in for the MPAndroidChart library's IBarDataSet: a data set of (possibly stacked) bars.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {

    boolean isStacked();

    /** Largest number of stacked values of any entry (1 when nothing is stacked). */
    int getStackSize();

    String[] getStackLabels();
}
