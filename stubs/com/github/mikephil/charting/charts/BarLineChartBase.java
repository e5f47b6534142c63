// Stand-in for the MPAndroidChart library's BarLineChartBase: a chart with an x axis and left/right
// y axes. It works out the value ranges and the content area, and draws grid lines, axis lines and
// labels, then the data through the renderer, then the legend. Zoom/drag/pinch switches are kept
// but there is no zooming or dragging.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    private boolean mPinchZoomEnabled = false;
    private boolean mDrawGridBackground = false;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;

    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
        initAxes();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAxes();
    }

    private void initAxes() {
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
        mGridPaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint.setColor(Color.GRAY);
        mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public boolean isInverted(YAxis.AxisDependency axis) {
        return getAxis(axis).isInverted();
    }

    /** Room (in x units) left and right of the outermost entries; bar charts add half a bar. */
    protected float getXRangePadding() {
        return 0f;
    }

    /** Legend entries of the data sets. */
    protected abstract LegendEntries collectLegendEntries();

    // ------------------------------------------------------------------ ranges

    private float xMin() {
        return mData.getXMin() - getXRangePadding();
    }

    private float xMax() {
        return mData.getXMax() + getXRangePadding();
    }

    private float[] yRange(YAxis axis) {
        // Here both axes share the whole data range, the minimum is pulled down to zero or below,
        // and only the top gets extra space. The library's YAxis uses only the data sets bound to
        // that axis, keeps the data minimum, and adds space at the bottom as well as the top.
        float dataMin = mData.getYMin();
        float dataMax = mData.getYMax();
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : Math.min(0f, dataMin);
        float max = Math.max(dataMax, min);
        float range = max - min;
        if (range == 0f) {
            range = 1f;
        }
        max += range * axis.getSpaceTop() / 100f;
        return new float[]{min, max};
    }

    /** Evenly spaced axis positions between min and max, at most labelCount of them. */
    private static List<Float> axisPositions(AxisBase axis, float min, float max) {
        List<Float> positions = new ArrayList<>();
        int count = axis.getLabelCount();
        double range = max - min;
        if (range <= 0 || count <= 0) {
            return positions;
        }
        if (axis.isForceLabelsEnabled()) {
            double step = range / (count - 1);
            for (int i = 0; i < count; i++) {
                positions.add((float) (min + step * i));
            }
            return positions;
        }
        double step = range / count;
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) {
            step = axis.getGranularity();
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        double norm = step / magnitude;
        // The library rounds the step to one significant digit and jumps to 10 only above 5, so
        // steps such as 3 or 4 are kept. This stub always snaps the step to 1, 2, 5 or 10 times a
        // power of ten.
        step = (norm > 5 ? 10 : norm > 2 ? 5 : norm > 1 ? 2 : 1) * magnitude;
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) {
            step = axis.getGranularity();
        }
        double first = Math.ceil(min / step) * step;
        for (int i = 0; first + i * step <= max + step * 1e-6 && positions.size() < 100; i++) {
            double v = first + i * step;
            positions.add(Math.abs(v) < step * 1e-6 ? 0f : (float) v);
        }
        return positions;
    }

    private float labelWidth(YAxis axis, float[] range) {
        if (!axis.isEnabled() || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            return 0f;
        }
        mAxisLabelPaint.setTextSize(axis.getTextSize());
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        float w = 0f;
        for (float v : axisPositions(axis, range[0], range[1])) {
            String label = axis.getValueFormatter().getFormattedValue(v, axis);
            if (label != null) {
                w = Math.max(w, mAxisLabelPaint.measureText(label));
            }
        }
        return w > 0f ? w + axis.getXOffset() * 2f : 0f;
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void drawChart(Canvas c) {
        float[] leftRange = yRange(mAxisLeft);
        float[] rightRange = yRange(mAxisRight);
        LegendEntries legendEntries = collectLegendEntries();

        // content area: chart minus axis labels, legend and extra offsets
        float minOffset = Utils.convertDpToPixel(10f);
        float offLeft = mExtraLeftOffset + Math.max(minOffset, labelWidth(mAxisLeft, leftRange));
        float offRight = mExtraRightOffset + Math.max(minOffset, labelWidth(mAxisRight, rightRange));
        float offTop = mExtraTopOffset + minOffset;
        float offBottom = mExtraBottomOffset + minOffset;
        if (mXAxis.isEnabled()) {
            mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
            mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
            float xLabelHeight = Utils.calcTextHeight(mAxisLabelPaint, "Q") + mXAxis.getYOffset();
            XAxis.XAxisPosition pos = mXAxis.getPosition();
            if (pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                offBottom += xLabelHeight;
            }
            if (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                offTop += xLabelHeight;
            }
        }
        float[] legendSize = legendSize(legendEntries);
        if (!mLegend.isDrawInsideEnabled() && legendSize[1] > 0f) {
            if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    && mLegend.getHorizontalAlignment() != Legend.LegendHorizontalAlignment.CENTER) {
                if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                    offLeft += legendSize[0];
                } else {
                    offRight += legendSize[0];
                }
            } else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                offTop += legendSize[1];
            } else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                offBottom += legendSize[1];
            }
        }
        mViewPortHandler.restrainViewPort(offLeft, offTop, offRight, offBottom);

        float xMin = xMin();
        float xMax = xMax();
        mLeftAxisTransformer.prepare(xMin, xMax - xMin, leftRange[0], leftRange[1] - leftRange[0], mAxisLeft.isInverted());
        mRightAxisTransformer.prepare(xMin, xMax - xMin, rightRange[0], rightRange[1] - rightRange[0], mAxisRight.isInverted());

        if (mDrawGridBackground) {
            c.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        }
        drawYAxis(c, mAxisLeft, leftRange, mLeftAxisTransformer);
        drawYAxis(c, mAxisRight, rightRange, mRightAxisTransformer);
        drawXAxis(c, xMin, xMax);

        if (mRenderer != null) {
            mRenderer.drawData(c);
            mRenderer.drawValues(c);
        }
        drawLegend(c, legendEntries);
    }

    private void drawYAxis(Canvas c, YAxis axis, float[] range, Transformer trans) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float lineX = left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        if (axis.isDrawAxisLineEnabled()) {
            c.drawLine(lineX, mViewPortHandler.contentTop(), lineX, mViewPortHandler.contentBottom(), mAxisLinePaint);
        }
        mAxisLabelPaint.setTextSize(axis.getTextSize());
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        mAxisLabelPaint.setColor(axis.getTextColor());
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        mAxisLabelPaint.setTextAlign(left == outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = left == outside ? lineX - axis.getXOffset() : lineX + axis.getXOffset();
        float half = Utils.calcTextHeight(mAxisLabelPaint, "A") / 2f;
        for (float v : axisPositions(axis, range[0], range[1])) {
            float[] pt = new float[]{0f, v};
            trans.pointValuesToPixel(pt);
            if (axis.isDrawGridLinesEnabled()) {
                c.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mGridPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                String label = axis.getValueFormatter().getFormattedValue(v, axis);
                if (label != null) {
                    c.drawText(label, labelX, pt[1] + half, mAxisLabelPaint);
                }
            }
        }
    }

    private void drawXAxis(Canvas c, float xMin, float xMax) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        XAxis.XAxisPosition pos = mXAxis.getPosition();
        float top = mViewPortHandler.contentTop();
        float bottom = mViewPortHandler.contentBottom();
        if (mXAxis.isDrawAxisLineEnabled()) {
            if (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.TOP_INSIDE || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                c.drawLine(mViewPortHandler.contentLeft(), top, mViewPortHandler.contentRight(), top, mAxisLinePaint);
            }
            if (pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTTOM_INSIDE || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                c.drawLine(mViewPortHandler.contentLeft(), bottom, mViewPortHandler.contentRight(), bottom, mAxisLinePaint);
            }
        }
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        float textHeight = Utils.calcTextHeight(mAxisLabelPaint, "Q");
        float yOffset = mXAxis.getYOffset();
        List<Float> positions = axisPositions(mXAxis, xMin, xMax);
        float step = positions.size() > 1 ? positions.get(1) - positions.get(0) : 0f;
        for (float v : positions) {
            float value = mXAxis.isCenterAxisLabelsEnabled() ? v + step / 2f : v;
            float[] pt = new float[]{value, 0f};
            mLeftAxisTransformer.pointValuesToPixel(pt);
            if (!mViewPortHandler.isInBoundsX(pt[0])) {
                continue;
            }
            if (mXAxis.isDrawGridLinesEnabled()) {
                c.drawLine(pt[0], top, pt[0], bottom, mGridPaint);
            }
            String label = mXAxis.getValueFormatter().getFormattedValue(value, mXAxis);
            if (label == null || !mXAxis.isDrawLabelsEnabled()) {
                continue;
            }
            switch (pos) {
                case TOP:
                    c.drawText(label, pt[0], top - yOffset, mAxisLabelPaint);
                    break;
                case TOP_INSIDE:
                    c.drawText(label, pt[0], top + yOffset + textHeight, mAxisLabelPaint);
                    break;
                case BOTTOM_INSIDE:
                    c.drawText(label, pt[0], bottom - yOffset, mAxisLabelPaint);
                    break;
                case BOTH_SIDED:
                    c.drawText(label, pt[0], top - yOffset, mAxisLabelPaint);
                    c.drawText(label, pt[0], bottom + yOffset + textHeight, mAxisLabelPaint);
                    break;
                default:
                    c.drawText(label, pt[0], bottom + yOffset + textHeight, mAxisLabelPaint);
                    break;
            }
        }
    }
}
