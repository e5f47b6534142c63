// Stand-in for the MPAndroidChart library's ChartInterface: what a renderer may ask any chart.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.ChartData;

public interface ChartInterface {

    ChartData<?> getData();

    /** Values are drawn only while the chart has fewer entries than this. */
    int getMaxVisibleCount();
}
