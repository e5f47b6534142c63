// Stand-in for the MPAndroidChart library's BarChartRenderer: draws the bars of a BarChart as plain
// rectangles (one per stack value) and their value labels. Subclasses (the app's custom renderers)
// reuse mBarBuffers, which hold pixel rectangles after drawData.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Unlike the library's class, this stub has no drawHighlighted or drawExtras, so a selected bar
 * gets no highlight overlay.
 */
public class BarChartRenderer extends DataRenderer {

    protected BarDataProvider mChart;
    /** One buffer per data set; filled with pixel rectangles by drawData. */
    protected BarBuffer[] mBarBuffers;

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void initBuffers() {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            mBarBuffers = new BarBuffer[0];
            return;
        }
        mBarBuffers = new BarBuffer[barData.getDataSetCount()];
        for (int i = 0; i < mBarBuffers.length; i++) {
            mBarBuffers[i] = new BarBuffer(BarBuffer.sizeFor(barData.getDataSetByIndex(i)));
        }
    }

    @Override
    public void drawData(Canvas c) {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            return;
        }
        if (mBarBuffers == null || mBarBuffers.length != barData.getDataSetCount()) {
            // Rebuilding the buffers when the data set count changes is extra here; the library's
            // drawData uses mBarBuffers as they stand and relies on the chart calling initBuffers
            // after its data changes.
            initBuffers();
        }
        for (int i = 0; i < barData.getDataSetCount(); i++) {
            IBarDataSet set = barData.getDataSetByIndex(i);
            if (set.isVisible()) {
                drawDataSet(c, set, i);
            }
        }
    }

    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        int required = BarBuffer.sizeFor(dataSet);
        if (mBarBuffers[index] == null || mBarBuffers[index].buffer.length != required) {
            mBarBuffers[index] = new BarBuffer(required);
        }
        BarBuffer buffer = mBarBuffers[index];
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        buffer.setPhases(mAnimator.getPhaseX(), mAnimator.getPhaseY());
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);

        // Bars are only filled rectangles: the library also draws bar shadows when they are
        // enabled and a border when the data set's bar border width is above zero.
        for (int j = 0; j + 3 < buffer.size(); j += 4) {
            float left = buffer.buffer[j];
            float top = buffer.buffer[j + 1];
            float right = buffer.buffer[j + 2];
            float bottom = buffer.buffer[j + 3];
            if (!mViewPortHandler.isInBoundsLeft(right)) {
                continue;
            }
            if (!mViewPortHandler.isInBoundsRight(left)) {
                break;
            }
            mRenderPaint.setColor(dataSet.getColor(j / 4));
            c.drawRect(left, Math.min(top, bottom), right, Math.max(top, bottom), mRenderPaint);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData barData = mChart.getBarData();
        if (barData == null || mBarBuffers == null || !isDrawingValuesAllowed(mChart)) {
            return;
        }
        List<IBarDataSet> dataSets = barData.getDataSets();
        float valueOffsetPlus = Utils.convertDpToPixel(4.5f);
        boolean drawValueAboveBar = mChart.isDrawValueAboveBarEnabled();

        for (int i = 0; i < dataSets.size() && i < mBarBuffers.length; i++) {
            IBarDataSet dataSet = dataSets.get(i);
            BarBuffer buffer = mBarBuffers[i];
            if (buffer == null || !shouldDrawValues(dataSet)) {
                continue;
            }
            applyValueTextStyle(dataSet);
            boolean inverted = mChart.isInverted(dataSet.getAxisDependency());
            float valueTextHeight = Utils.calcTextHeight(mValuePaint, "8");
            // Offsets from the bar end: above (outside) or just inside the bar.
            float posOffset = drawValueAboveBar ? -valueOffsetPlus : valueTextHeight + valueOffsetPlus;
            float negOffset = drawValueAboveBar ? valueTextHeight + valueOffsetPlus : -valueOffsetPlus;
            if (inverted) {
                posOffset = -posOffset - valueTextHeight;
                negOffset = -negOffset - valueTextHeight;
            }
            IValueFormatter formatter = dataSet.getValueFormatter();

            int bufferIndex = 0;
            for (int e = 0; e < dataSet.getEntryCount() && bufferIndex + 3 < buffer.size(); e++) {
                BarEntry entry = dataSet.getEntryForIndex(e);
                float[] vals = entry.getYVals();
                int segments = vals == null || vals.length == 0 ? 1 : vals.length;
                float x = (buffer.buffer[bufferIndex] + buffer.buffer[bufferIndex + 2]) / 2f;
                if (!mViewPortHandler.isInBoundsRight(x)) {
                    break;
                }
                // The library also draws an entry's icon when the data set has icons enabled; this
                // stub draws only the text.
                if (mViewPortHandler.isInBoundsLeft(x)) {
                    int color = dataSet.getValueTextColor(e);
                    if (segments == 1 && (vals == null || vals.length == 0)) {
                        float val = entry.getY();
                        float y = val >= 0 ? buffer.buffer[bufferIndex + 1] + posOffset
                                : buffer.buffer[bufferIndex + 3] + negOffset;
                        if (mViewPortHandler.isInBoundsY(y)) {
                            drawValue(c, formatter, val, entry, i, x, y, color);
                        }
                    } else {
                        for (int k = 0; k < segments && bufferIndex + 4 * k + 3 < buffer.size(); k++) {
                            float val = vals[k];
                            float top = buffer.buffer[bufferIndex + 4 * k + 1];
                            float bottom = buffer.buffer[bufferIndex + 4 * k + 3];
                            float y = val >= 0 ? Math.min(top, bottom) + posOffset : Math.max(top, bottom) + negOffset;
                            if (mViewPortHandler.isInBoundsY(y)) {
                                drawValue(c, formatter, val, entry, i, x, y, color);
                            }
                        }
                    }
                }
                bufferIndex += 4 * segments;
            }
        }
    }
}
