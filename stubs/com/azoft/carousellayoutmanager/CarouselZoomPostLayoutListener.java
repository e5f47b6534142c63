// Stand-in for the CarouselLayoutManager library's CarouselZoomPostLayoutListener: the centred item
// is full size and items shrink the further they are from the centre.
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener extends CarouselLayoutManager.PostLayoutListener {

    public CarouselZoomPostLayoutListener() {
    }

    @Override
    public ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation) {
        float scale = 1f / (1f + 0.35f * Math.abs(itemPositionToCenterDiff));
        // This stub ignores child and orientation and never translates. The library also shifts
        // each shrunk item along the carousel's axis.
        return new ItemTransformation(scale, scale, 0f, 0f);
    }
}
