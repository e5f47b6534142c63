// Stand-in for the MPAndroidChart library's BarChart: a bar chart View (stacked bars supported)
// drawn by a BarChartRenderer; a tap selects the bar under it and tells the listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;

public class BarChart extends BarLineChartBase<ChartData<IBarDataSet>> implements BarDataProvider {

    private boolean mDrawValueAboveBar = true;
    private boolean mHighlightFullBarEnabled = false;
    private boolean mFitBars = false;

    public BarChart(Context context) {
        super(context);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    /** Takes BarData, or any bar ChartData, which is then held as BarData. */
    @Override
    public void setData(ChartData<IBarDataSet> data) {
        // The library's BarChart takes only BarData. This stub accepts any bar ChartData and
        // builds a BarData from its data sets.
        if (data != null && !(data instanceof BarData)) {
            data = new BarData(data.getDataSets());
        }
        super.setData(data);
    }

    @Override
    public BarData getBarData() {
        return (BarData) mData;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    public boolean isDrawValueAboveBarEnabled() {
        return mDrawValueAboveBar;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    @Override
    public boolean isHighlightFullBarEnabled() {
        return mHighlightFullBarEnabled;
    }

    /** With fit bars, the outermost bars are not cut at the chart's sides. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    @Override
    protected float getXRangePadding() {
        BarData data = getBarData();
        float half = data != null ? data.getBarWidth() / 2f : 0.5f;
        // Without fit bars, the library adds no padding, so the outermost bars are cut in half at
        // the sides. This stub still pads by at least half a unit.
        return mFitBars ? half : Math.max(half, 0.5f);
    }

    @Override
    protected LegendEntries collectLegendEntries() {
        LegendEntries entries = new LegendEntries();
        BarData data = getBarData();
        if (data == null) {
            return entries;
        }
        for (IBarDataSet set : data.getDataSets()) {
            String[] stackLabels = set.getStackLabels();
            if (set.isStacked() && stackLabels != null && stackLabels.length > 0) {
                // After the stack labels, the library also adds the set's own label as an entry
                // with no form. This stub leaves that entry out.
                int n = Math.min(set.getColors().size(), set.getStackSize());
                for (int j = 0; j < n; j++) {
                    entries.add(stackLabels[j % stackLabels.length], set.getColor(j));
                }
            } else {
                entries.add(set.getLabel(), set.getColor(0));
            }
        }
        return entries;
    }

    /** The bar whose slot (x +/- half a unit) contains the tapped x; the first data set wins ties. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        BarData data = getBarData();
        if (data == null || !mViewPortHandler.getContentRect().contains(x, y)) {
            return null;
        }
        float[] pt = new float[]{x, y};
        getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(pt);
        float xValue = pt[0];
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            BarEntry e = set.getEntryForXValue(xValue);
            if (e == null) {
                continue;
            }
            float d = Math.abs(e.getX() - xValue);
            if (d <= 0.5f && d < bestDistance) {
                bestDistance = d;
                // The tapped y is ignored and stacked entries get no stack index. The library's
                // highlighter also records which stack segment was hit, unless full-bar
                // highlighting is on.
                best = new Highlight(e.getX(), e.getY(), i);
            }
        }
        return best;
    }
}
