/*
 * Extends the chart library's bar renderer: after the usual value labels, it paints one bitmap per
 * bar in the strip under the content area. Positions come from the renderer's pixel rectangles for
 * the first data set, so icons follow zoom and scroll, and icons match bars by index. Icon size
 * and margin are dp constants converted to pixels with the display density.
 */
package com.quavitec.privacy.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * Bar renderer that draws, under bar i of the (stacked) bar chart, the app icon imageList.get(i).
 * Bars past the end of the list (the zero padding bars of the top 5 / last 7 days charts) get no
 * icon. The callers leave room for the icons with setExtraOffsets(0, 0, 0, 20).
 */
public class BarChartCustomRenderer extends BarChartRenderer {

    /** Edge of a drawn icon, in dp; it is made smaller when the bars are narrower. */
    public static final float ICON_SIZE_DP = 18f;
    /** Gap between the bottom of the bars and the icons, in dp. */
    public static final float ICON_MARGIN_DP = 1f;

    public final ArrayList<Bitmap> imageList;
    public final float mIconSizePx;
    public final float mIconMarginPx;
    public final Paint mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF mIconBounds = new RectF();

    public BarChartCustomRenderer(Context context, BarDataProvider chart, ChartAnimator animator,
                                  ViewPortHandler viewPortHandler, ArrayList<Bitmap> imageList) {
        super(chart, animator, viewPortHandler);
        // A null list becomes empty, so drawBarIcons can always call isEmpty and size. A passed
        // list is kept by reference, so later changes to it show on the next draw.
        this.imageList = imageList == null ? new ArrayList<>() : imageList;
        float density = context.getResources().getDisplayMetrics().density;
        this.mIconSizePx = ICON_SIZE_DP * density;
        this.mIconMarginPx = ICON_MARGIN_DP * density;
    }

    @Override
    public void drawValues(Canvas c) {
        super.drawValues(c);
        drawBarIcons(c);
    }

    /**
     * Walks the pixel rectangles of the first data set: each entry has four floats per stack
     * value, so the next bar starts 4 * (number of stack values) floats further on.
     */
    private void drawBarIcons(Canvas c) {
        BarData barData = mChart.getBarData();
        if (barData == null || barData.getDataSetCount() == 0 || mBarBuffers == null || mBarBuffers.length == 0
                || imageList.isEmpty()) {
            return;
        }
        IBarDataSet dataSet = barData.getDataSets().get(0);
        BarBuffer buffer = mBarBuffers[0];
        if (dataSet == null || buffer == null) {
            return;
        }
        // All icons share one top edge: the bottom of the chart content plus the margin.
        float top = mViewPortHandler.contentBottom() + mIconMarginPx;
        int bufferIndex = 0;
        // Only the filled part of the buffer is read. The bufferIndex + 3 guard stops the loop
        // before a bar's four floats (left, top, right, bottom) would run past it.
        int filled = Math.min(buffer.size(), buffer.buffer.length);
        for (int barIndex = 0; barIndex < dataSet.getEntryCount() && bufferIndex + 3 < filled; barIndex++) {
            float[] stackValues = dataSet.getEntryForIndex(barIndex).getYVals();
            // An unstacked entry (null or empty yVals) still takes one rectangle. Example: with
            // three stack values, bar 0 is read at index 0 and bar 1 at index 12.
            int segments = (stackValues == null || stackValues.length == 0) ? 1 : stackValues.length;
            float left = buffer.buffer[bufferIndex];
            float right = buffer.buffer[bufferIndex + 2];
            // Advanced before the skips below, so later bars stay aligned even when this bar draws
            // no icon.
            bufferIndex += 4 * segments;

            if (barIndex >= imageList.size()) {
                continue;
            }
            Bitmap icon = imageList.get(barIndex);
            float centerX = (left + right) / 2f;
            if (icon == null || icon.isRecycled() || !mViewPortHandler.isInBoundsLeft(centerX)) {
                continue;
            }
            // Bars run left to right, so once a centre passes the right edge no later bar can be
            // visible.
            if (!mViewPortHandler.isInBoundsRight(centerX)) {
                break;
            }
            // Example: 18dp at density 2 gives 36px, and a bar 20px wide gets a 20px icon.
            float size = Math.min(mIconSizePx, Math.abs(right - left));
            if (size <= 0f) {
                continue;
            }
            mIconBounds.set(centerX - size / 2f, top, centerX + size / 2f, top + size);
            c.drawBitmap(icon, null, mIconBounds, mIconPaint);
        }
    }
}
