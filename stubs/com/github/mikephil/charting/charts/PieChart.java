// Stand-in for the MPAndroidChart library's PieChart: draws the slices of its PieData as a plain
// pie with an optional hole, centre text, slice values (optionally as percentages) and labels;
// a tap selects the slice under it and tells the listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.Utils;

public class PieChart extends PieRadarChartBase<PieData> {

    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private boolean mDrawCenterText = true;
    private CharSequence mCenterText = "";

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTransparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEntryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPieValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();

    public PieChart(Context context) {
        super(context);
        initPie();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPie();
    }

    private void initPie() {
        mHolePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setAlpha(105);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(12f));
        mEntryLabelPaint.setColor(Color.WHITE);
        mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelPaint.setTextSize(Utils.convertDpToPixel(10f));
        mPieValuePaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHolePaint.setColor(color);
    }

    public void setTransparentCircleColor(int color) {
        int alpha = mTransparentCirclePaint.getAlpha();
        mTransparentCirclePaint.setColor(color);
        mTransparentCirclePaint.setAlpha(alpha);
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    /** Radius of the translucent ring around the hole, in percent of the pie radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelPaint.setColor(color);
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterTextColor(int color) {
        mCenterTextPaint.setColor(color);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text != null ? text : "";
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    /** Size in dp. */
    public void setCenterTextSize(float sizeDp) {
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(sizeDp));
    }

    public void setCenterTextTypeface(Typeface t) {
        mCenterTextPaint.setTypeface(t);
    }

    // ------------------------------------------------------------------ geometry

    private float total() {
        return mData != null ? mData.getYValueSum() : 0f;
    }

    private void computeCircleBox() {
        float minOffset = Utils.convertDpToPixel(10f);
        float left = mExtraLeftOffset + minOffset;
        float top = mExtraTopOffset + minOffset;
        float right = getWidth() - mExtraRightOffset - minOffset;
        float bottom = getHeight() - mExtraBottomOffset - minOffset;
        mViewPortHandler.restrainViewPort(left, top, getWidth() - right, getHeight() - bottom);
        IPieDataSet set = mData != null ? mData.getDataSet() : null;
        float shift = set != null ? set.getSelectionShift() : 0f;
        float radius = Math.max(0f, Math.min(right - left, bottom - top) / 2f - shift);
        // leave room for the label lines of texts drawn outside the slices
        if (set instanceof PieDataSet && (set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE
                || set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE)) {
            radius = Math.max(0f, radius - Utils.convertDpToPixel(8f)) / (1f + ((PieDataSet) set).getValueLinePart1Length());
        }
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        mCircleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    /** Index of the slice at the given angle (degrees from 3 o'clock, clockwise), or -1. */
    private int sliceIndexForAngle(float angle) {
        IPieDataSet set = mData.getDataSet();
        float total = total();
        if (set == null || total <= 0f) {
            return -1;
        }
        float a = ((angle - getRotationAngle()) % 360f + 360f) % 360f;
        float start = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / total * 360f;
            if (a >= start && a < start + sweep) {
                return i;
            }
            start += sweep;
        }
        return -1;
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getDataSet() == null) {
            return null;
        }
        computeCircleBox();
        float dx = x - mCircleBox.centerX();
        float dy = y - mCircleBox.centerY();
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (distance > mCircleBox.width() / 2f) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        int index = sliceIndexForAngle(angle);
        if (index < 0) {
            return null;
        }
        return new Highlight(index, mData.getDataSet().getEntryForIndex(index).getY(), 0);
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void drawChart(Canvas c) {
        IPieDataSet set = mData.getDataSet();
        computeCircleBox();
        float radius = mCircleBox.width() / 2f;
        float cx = mCircleBox.centerX();
        float cy = mCircleBox.centerY();
        float total = total();
        float phase = mAnimator.getPhaseY();
        // Only the first highlight is read, so at most one slice is drawn enlarged; MPAndroidChart
        // draws every highlighted slice with the selection shift.
        int selected = valuesToHighlight() ? (int) mIndicesToHighlight[0].getX() : -1;

        if (set != null && total > 0f && radius > 0f) {
            float angle = getRotationAngle();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float sweep = set.getEntryForIndex(i).getY() / total * 360f * phase;
                if (sweep > 0f) {
                    mSlicePaint.setColor(set.getColor(i));
                    RectF box = mCircleBox;
                    if (i == selected) {
                        float s = set.getSelectionShift();
                        box = new RectF(mCircleBox.left - s, mCircleBox.top - s, mCircleBox.right + s, mCircleBox.bottom + s);
                    }
                    float space = set.getEntryCount() > 1 ? (float) Math.toDegrees(set.getSliceSpace() / radius) : 0f;
                    float drawSweep = Math.max(0f, sweep - space);
                    c.drawArc(box, angle + (sweep - drawSweep) / 2f, drawSweep, true, mSlicePaint);
                }
                angle += sweep;
            }
        }
        if (mDrawHole && radius > 0f) {
            c.drawCircle(cx, cy, radius * mTransparentCircleRadiusPercent / 100f, mTransparentCirclePaint);
            c.drawCircle(cx, cy, radius * mHoleRadiusPercent / 100f, mHolePaint);
        }
        if (set != null && total > 0f && radius > 0f) {
            drawSliceTexts(c, set, total, radius, cx, cy, phase);
        }
        // The centre text is broken only at its line breaks and is never wrapped to fit, unlike
        // MPAndroidChart, which lays the text out to fit inside the hole.
        if (mDrawCenterText && mCenterText.length() > 0) {
            String[] lines = mCenterText.toString().split("\n");
            float lineHeight = mCenterTextPaint.getFontSpacing();
            float y = cy - lineHeight * (lines.length - 1) / 2f + Utils.calcTextHeight(mCenterTextPaint, "A") / 2f;
            for (String line : lines) {
                c.drawText(line, cx, y, mCenterTextPaint);
                y += lineHeight;
            }
        }
        drawLegend(c, collectLegendEntries());
    }

    private void drawSliceTexts(Canvas c, IPieDataSet set, float total, float radius, float cx, float cy, float phase) {
        IValueFormatter formatter = set.getValueFormatter();
        mPieValuePaint.setTextSize(set.getValueTextSize());
        mPieValuePaint.setTypeface(set.getValueTypeface());
        float inner = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0f;
        float insideRadius = (radius + inner) / 2f;
        float lineHeight = mPieValuePaint.getFontSpacing();
        float part1 = 0.3f;
        float part2 = 0.4f;
        float lineStartPercent = 75f;
        if (set instanceof PieDataSet) {
            part1 = ((PieDataSet) set).getValueLinePart1Length();
            part2 = ((PieDataSet) set).getValueLinePart2Length();
            lineStartPercent = ((PieDataSet) set).getValueLinePart1OffsetPercentage();
        }
        float angle = getRotationAngle();
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = entry.getY() / total * 360f * phase;
            double mid = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            if (sweep <= 0f) {
                continue;
            }
            float value = mUsePercentValues ? entry.getY() / total * 100f : entry.getY();
            String valueText = set.isDrawValuesEnabled() ? formatter.getFormattedValue(value, entry, 0, mViewPortHandler) : null;
            // Entry labels are drawn whenever an entry has one, because this stub has no switch
            // for them; MPAndroidChart turns them on and off with setDrawEntryLabels.
            String label = entry.getLabel();
            float cos = (float) Math.cos(mid);
            float sin = (float) Math.sin(mid);

            // texts inside the slice
            float ix = cx + insideRadius * cos;
            float iy = cy + insideRadius * sin;
            boolean valueInside = set.getYValuePosition() == PieDataSet.ValuePosition.INSIDE_SLICE;
            boolean labelInside = set.getXValuePosition() == PieDataSet.ValuePosition.INSIDE_SLICE;
            mPieValuePaint.setColor(set.getValueTextColor(i));
            if (valueInside && labelInside) {
                drawText(c, valueText, ix, iy, mPieValuePaint);
                drawText(c, label, ix, iy + lineHeight, mEntryLabelPaint);
            } else if (valueInside) {
                drawText(c, valueText, ix, iy, mPieValuePaint);
            } else if (labelInside) {
                drawText(c, label, ix, iy, mEntryLabelPaint);
            }

            // texts outside the slice, at the end of a two-part line
            if (!valueInside || !labelInside) {
                float r1 = radius * lineStartPercent / 100f;
                float r2 = radius * (1f + part1);
                float x1 = cx + r1 * cos;
                float y1 = cy + r1 * sin;
                float x2 = cx + r2 * cos;
                float y2 = cy + r2 * sin;
                // the horizontal part is shortened so the text still fits inside the chart
                String outsideText = !labelInside && label != null ? label : (valueText != null ? valueText : "");
                float textWidth = Math.max(mEntryLabelPaint.measureText(outsideText), mPieValuePaint.measureText(outsideText));
                float room = (cos >= 0 ? getWidth() - x2 : x2) - textWidth - Utils.convertDpToPixel(4f);
                // MPAndroidChart draws this horizontal part at its full part-two length and does
                // not shorten it to keep the text inside the chart.
                float x3 = x2 + (cos >= 0 ? 1f : -1f) * Math.max(0f, Math.min(radius * part2, room));
                // The value lines always take the slice colour here, while MPAndroidChart draws
                // them in the data set's value line colour, black by default, unless the data set
                // is told to use the slice colour.
                mLinePaint.setColor(set.getColor(i));
                c.drawLine(x1, y1, x2, y2, mLinePaint);
                c.drawLine(x2, y2, x3, y2, mLinePaint);
                Paint.Align align = cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT;
                float tx = x3 + (cos >= 0 ? 1f : -1f) * Utils.convertDpToPixel(2f);
                if (!labelInside) {
                    mEntryLabelPaint.setTextAlign(align);
                    drawText(c, label, tx, y2, mEntryLabelPaint);
                    mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
                }
                if (!valueInside) {
                    mPieValuePaint.setTextAlign(align);
                    drawText(c, valueText, tx, y2 + (labelInside ? 0f : lineHeight), mPieValuePaint);
                    mPieValuePaint.setTextAlign(Paint.Align.CENTER);
                }
            }
        }
    }

    private static void drawText(Canvas c, String text, float x, float y, Paint paint) {
        if (text != null && !text.isEmpty()) {
            c.drawText(text, x, y, paint);
        }
    }

    private LegendEntries collectLegendEntries() {
        LegendEntries entries = new LegendEntries();
        IPieDataSet set = mData != null ? mData.getDataSet() : null;
        if (set != null) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                entries.add(set.getEntryForIndex(i).getLabel(), set.getColor(i));
            }
        }
        return entries;
    }
}
