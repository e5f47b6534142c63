// Stand-in for the MPAndroidChart library's Chart: a View that keeps its ChartData, description,
// legend and x axis, selects entries (by tap or highlightValue) and tells the
// OnChartValueSelectedListener, and draws plainly through its subclass and DataRenderer.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.ChartInterface;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View
        implements ChartInterface {

    protected T mData;
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected ChartAnimator mAnimator;
    protected DataRenderer mRenderer;
    protected OnChartValueSelectedListener mSelectionListener;
    /** The selected entries; null when nothing is selected. */
    protected Highlight[] mIndicesToHighlight;
    protected boolean mHighLightPerTapEnabled = true;
    protected int mMaxVisibleCount = 100;
    protected float mExtraLeftOffset = 0f;
    protected float mExtraTopOffset = 0f;
    protected float mExtraRightOffset = 0f;
    protected float mExtraBottomOffset = 0f;
    private float mDragDecelerationFrictionCoef = 0.9f;

    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mDownX;
    private float mDownY;
    private boolean mTapPossible;

    public Chart(Context context) {
        super(context);
        initChart();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    private void initChart() {
        setWillNotDraw(false);
        mAnimator = new ChartAnimator(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postInvalidate();
            }
        });
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
        mFormPaint.setStyle(Paint.Style.FILL);
    }

    // ------------------------------------------------------------------ data

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        // Only the renderer's buffers are rebuilt here. Axis ranges and content offsets are worked
        // out again on every draw, not when the data changes as in the library.
        notifyDataSetChanged();
        // This stub redraws at once. In the library, setData does not invalidate, so callers
        // invalidate themselves; it also gives data sets that need one a default value formatter.
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Lets the renderer rebuild its buffers for the current data. */
    public void notifyDataSetChanged() {
        if (mRenderer != null) {
            mRenderer.initBuffers();
        }
    }

    public void setRenderer(DataRenderer renderer) {
        if (renderer != null) {
            mRenderer = renderer;
            mRenderer.initBuffers();
            invalidate();
        }
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    @Override
    public int getMaxVisibleCount() {
        return mMaxVisibleCount;
    }

    // ------------------------------------------------------------------ components

    public void setDescription(Description desc) {
        mDescription = desc;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** Extra space (dp) around the drawn content. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = Utils.convertDpToPixel(left);
        mExtraTopOffset = Utils.convertDpToPixel(top);
        mExtraRightOffset = Utils.convertDpToPixel(right);
        mExtraBottomOffset = Utils.convertDpToPixel(bottom);
    }

    public void setDragDecelerationFrictionCoef(float newValue) {
        // This stub only stores the value. It has no drag fling, so the value changes nothing,
        // while in the library it sets how quickly a fling slows down.
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, newValue));
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    // ------------------------------------------------------------------ animation

    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingOption easingX,
                          Easing.EasingOption easingY) {
        mAnimator.animateXY(durationMillisX, durationMillisY, easingX, easingY);
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        mAnimator.animateY(durationMillis, easing);
    }

    // ------------------------------------------------------------------ selection

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighLightPerTapEnabled;
    }

    public boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    /** Sets the selection without telling the listener; null clears it. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /** Selects the entry at x of the given data set and tells the listener. */
    public void highlightValue(float x, int dataSetIndex) {
        highlightValue(x, dataSetIndex, true);
    }

    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        if (mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSetCount()) {
            highlightValue(null, callListener);
            return;
        }
        Entry e = mData.getDataSetByIndex(dataSetIndex).getEntryForXValue(x);
        highlightValue(new Highlight(x, e != null ? e.getY() : Float.NaN, dataSetIndex), callListener);
    }

    public void highlightValue(Highlight high) {
        highlightValue(high, false);
    }

    /** Selects the entry the highlight points at (null clears) and, if asked, tells the listener. */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high == null || mData == null) {
            mIndicesToHighlight = null;
        } else {
            e = mData.getEntryForHighlight(high);
            if (e == null) {
                mIndicesToHighlight = null;
                high = null;
            } else {
                mIndicesToHighlight = new Highlight[]{high};
            }
        }
        invalidate();
        if (callListener && mSelectionListener != null) {
            if (e != null) {
                mSelectionListener.onValueSelected(e, high);
            } else {
                mSelectionListener.onNothingSelected();
            }
        }
    }

    /** The highlight for a tap at the given pixel position, or null when it hits no entry. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The library checks its own touch switch (setTouchEnabled, which this stub lacks) and
        // does not take the touch when there is no data. This stub goes by View.isEnabled and
        // consumes every event, even without data.
        if (!isEnabled()) {
            return isClickable();
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTapPossible = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
                    mTapPossible = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTapPossible) {
                    mTapPossible = false;
                    onTap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTapPossible = false;
                return true;
            default:
                return true;
        }
    }

    /** A tap selects the entry under it (tapping the selected entry again clears the selection). */
    private void onTap(float x, float y) {
        performClick();
        if (!mHighLightPerTapEnabled || mData == null) {
            return;
        }
        Highlight h = getHighlightByTouchPoint(x, y);
        Highlight last = valuesToHighlight() ? mIndicesToHighlight[0] : null;
        if (h == null || h.equalTo(last)) {
            highlightValue(null, true);
        } else {
            highlightValue(h, true);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mViewPortHandler.hasChartDimens()) {
            mViewPortHandler.setChartDimens(getWidth(), getHeight());
        }
        if (mData == null) {
            // This text is fixed here. The library lets setNoDataText change it.
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        drawChart(canvas);
        drawDescription(canvas);
    }

    /** Draws axes, data, values and legend. */
    protected abstract void drawChart(Canvas canvas);

    protected void drawDescription(Canvas c) {
        if (mDescription == null || !mDescription.isEnabled() || TextUtils.isEmpty(mDescription.getText())) {
            return;
        }
        mDescPaint.setTypeface(mDescription.getTypeface());
        mDescPaint.setTextSize(mDescription.getTextSize());
        mDescPaint.setColor(mDescription.getTextColor());
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        c.drawText(mDescription.getText(), mViewPortHandler.contentRight() - mDescription.getXOffset(),
                mViewPortHandler.contentBottom() - mDescription.getYOffset(), mDescPaint);
    }

    /** Pixel size (width, height) of the legend, or zeros when it is off or has no entries. */
    protected float[] legendSize(LegendEntries entries) {
        if (!mLegend.isEnabled() || entries.size() == 0) {
            return new float[]{0f, 0f};
        }
        mLabelPaint.setTextSize(mLegend.getTextSize());
        mLabelPaint.setTypeface(mLegend.getTypeface());
        float formSize = mLegend.getFormSize();
        float lineHeight = Math.max(formSize, Utils.calcTextHeight(mLabelPaint, "Ag")) + mLegend.getYOffset();
        float formToText = Utils.convertDpToPixel(5f);
        if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            float w = 0f;
            for (int i = 0; i < entries.size(); i++) {
                w = Math.max(w, formSize + formToText + mLabelPaint.measureText(entries.labels.get(i)));
            }
            return new float[]{w + mLegend.getXOffset(), lineHeight * entries.size() + mLegend.getYOffset()};
        }
        float w = 0f;
        for (int i = 0; i < entries.size(); i++) {
            w += formSize + formToText + mLabelPaint.measureText(entries.labels.get(i)) + mLegend.getXEntrySpace();
        }
        return new float[]{w + mLegend.getXOffset(), lineHeight + mLegend.getYOffset()};
    }

    /** Draws the legend entries at the legend's alignment, beside or inside the content area. */
    protected void drawLegend(Canvas c, LegendEntries entries) {
        if (!mLegend.isEnabled() || entries.size() == 0) {
            return;
        }
        float[] size = legendSize(entries);
        float formSize = mLegend.getFormSize();
        float formToText = Utils.convertDpToPixel(5f);
        float lineHeight = size[1] - mLegend.getYOffset();
        if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            lineHeight = (size[1] - mLegend.getYOffset()) / entries.size();
        }
        float width = getWidth();
        float height = getHeight();
        float x;
        switch (mLegend.getHorizontalAlignment()) {
            case RIGHT:
                x = width - size[0];
                break;
            case CENTER:
                x = (width - size[0]) / 2f;
                break;
            default:
                x = mLegend.getXOffset();
                break;
        }
        float y;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                y = mLegend.getYOffset();
                break;
            case CENTER:
                y = (height - size[1]) / 2f;
                break;
            default:
                y = height - size[1];
                break;
        }
        mLabelPaint.setColor(mLegend.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        float textHeight = Utils.calcTextHeight(mLabelPaint, "Ag");
        float posX = x;
        float posY = y;
        for (int i = 0; i < entries.size(); i++) {
            float formTop = posY + (lineHeight - formSize) / 2f;
            mFormPaint.setColor(entries.colors.get(i));
            // Every form other than CIRCLE is drawn as a filled square here. The library draws
            // LINE forms as a line and draws nothing for NONE and EMPTY forms.
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
                c.drawCircle(posX + formSize / 2f, formTop + formSize / 2f, formSize / 2f, mFormPaint);
            } else {
                c.drawRect(posX, formTop, posX + formSize, formTop + formSize, mFormPaint);
            }
            String label = entries.labels.get(i);
            c.drawText(label, posX + formSize + formToText, posY + (lineHeight + textHeight) / 2f, mLabelPaint);
            if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
                posY += lineHeight;
            } else {
                posX += formSize + formToText + mLabelPaint.measureText(label) + mLegend.getXEntrySpace();
            }
        }
    }

    /** Labels and colours the legend shows. */
    protected static class LegendEntries {
        final java.util.List<String> labels = new java.util.ArrayList<>();
        final java.util.List<Integer> colors = new java.util.ArrayList<>();

        void add(String label, int color) {
            // This stub drops entries whose label is empty and repeats of the same label and
            // colour. The library keeps them, showing a form without text for an unlabelled entry.
            if (TextUtils.isEmpty(label)) {
                return;
            }
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).equals(label) && colors.get(i) == color) {
                    return;
                }
            }
            labels.add(label);
            colors.add(color);
        }

        int size() {
            return labels.size();
        }
    }
}
