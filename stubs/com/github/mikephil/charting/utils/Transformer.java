// Stand-in for the MPAndroidChart library's Transformer: maps chart values (x, y) to pixels inside
// the content rectangle of the ViewPortHandler, and back.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {

    private final ViewPortHandler mViewPortHandler;
    private float mXMin = 0f;
    private float mXRange = 1f;
    private float mYMin = 0f;
    private float mYRange = 1f;
    private boolean mInverted = false;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges that fill the content rectangle. */
    public void prepare(float xMin, float xRange, float yMin, float yRange, boolean inverted) {
        mXMin = xMin;
        mXRange = xRange > 0f ? xRange : 1f;
        mYMin = yMin;
        mYRange = yRange > 0f ? yRange : 1f;
        mInverted = inverted;
    }

    /** Transforms value pairs {x0, y0, x1, y1, ...} into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        RectF c = mViewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            // Plain linear mapping: the library also applies the viewport's zoom and pan matrix,
            // so here a zoomed or scrolled chart still maps the whole range onto the content
            // rectangle.
            pts[i] = c.left + (pts[i] - mXMin) / mXRange * c.width();
            float fy = (pts[i + 1] - mYMin) / mYRange * c.height();
            pts[i + 1] = mInverted ? c.top + fy : c.bottom - fy;
        }
    }

    /** Transforms pixel pairs {x0, y0, ...} into value pairs, in place. */
    public void pixelsToValue(float[] pixels) {
        RectF c = mViewPortHandler.getContentRect();
        float w = c.width() > 0f ? c.width() : 1f;
        float h = c.height() > 0f ? c.height() : 1f;
        for (int i = 0; i + 1 < pixels.length; i += 2) {
            pixels[i] = mXMin + (pixels[i] - c.left) / w * mXRange;
            float fy = mInverted ? pixels[i + 1] - c.top : c.bottom - pixels[i + 1];
            pixels[i + 1] = mYMin + fy / h * mYRange;
        }
    }
}
