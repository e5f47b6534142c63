// Stand-in for the CarouselLayoutManager library's CarouselLayoutManager: lays equal-sized items
// out in a row (HORIZONTAL) or column (VERTICAL) around a centred item, up to maxVisibleItems on
// each side, scrolls (also smoothly to a position, which ends with that item centred) and lets a
// PostLayoutListener scale/translate each item by its distance from the centre.
package com.azoft.carousellayoutmanager;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures item 0 and takes every item to be that size. A scroll offset, kept within 0 to
 * (itemCount - 1) * size, chooses the centred item. Each layout or scroll detaches all views, lays
 * out centre ± maxVisibleItems with the farthest first, then recycles any scrap left over.
 * scrollToPosition only stores a pending position, which the next onLayoutChildren applies. Smooth
 * scrolling moves by distanceToCenter until the target item is centred.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = OrientationHelper.HORIZONTAL;
    public static final int VERTICAL = OrientationHelper.VERTICAL;

    /** Gives each laid-out item its transformation; diff is its position minus the centre position. */
    public abstract static class PostLayoutListener {
        public abstract ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    private final int mOrientation;
    /** Kept only: the stand-in always lays items out in a line, never in an endless circle. */
    private final boolean mCircleLayout;
    private PostLayoutListener mPostLayoutListener;
    private int mMaxVisibleItems = 2;
    /** Scroll distance in pixels; item i is centred at i * item size. */
    private int mScrollOffset = 0;
    private int mItemWidth = 0;
    private int mItemHeight = 0;
    private int mPendingPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("orientation must be HORIZONTAL or VERTICAL");
        }
        mOrientation = orientation;
        mCircleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        mPostLayoutListener = postLayoutListener;
        requestLayout();
    }

    /** Items laid out on each side of the centred one. */
    public void setMaxVisibleItems(int maxVisibleItems) {
        if (maxVisibleItems <= 0) {
            throw new IllegalArgumentException("maxVisibleItems must be positive");
        }
        mMaxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL && getChildCount() > 0;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL && getChildCount() > 0;
    }

    private int itemSize() {
        return mOrientation == HORIZONTAL ? mItemWidth : mItemHeight;
    }

    private int maxScrollOffset(int itemCount) {
        return Math.max(0, (itemCount - 1) * itemSize());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            mScrollOffset = 0;
            return;
        }
        // all items are taken to be as large as the first one
        View probe = recycler.getViewForPosition(0);
        addView(probe);
        measureChildWithMargins(probe, 0, 0);
        mItemWidth = getDecoratedMeasuredWidth(probe);
        mItemHeight = getDecoratedMeasuredHeight(probe);
        removeAndRecycleView(probe, recycler);

        if (mPendingPosition != RecyclerView.NO_POSITION) {
            // A position past the end is clamped: with 5 items of 100 px, pending position 7 gives
            // 4 * 100 = 400.
            mScrollOffset = Math.min(mPendingPosition, itemCount - 1) * itemSize();
            mPendingPosition = RecyclerView.NO_POSITION;
        }
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScrollOffset(itemCount)));
        fill(recycler, state);
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        int size = itemSize();
        if (itemCount == 0 || size <= 0) {
            recycleScrap(recycler);
            return;
        }
        float center = mScrollOffset / (float) size;
        int first = Math.max(0, (int) Math.floor(center) - mMaxVisibleItems);
        int last = Math.min(itemCount - 1, (int) Math.ceil(center) + mMaxVisibleItems);

        // farther items first, so nearer ones are drawn on top
        List<Integer> order = new ArrayList<>();
        for (int pos = first; pos <= last; pos++) {
            order.add(pos);
        }
        final float c = center;
        java.util.Collections.sort(order, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(Math.abs(b - c), Math.abs(a - c));
            }
        });

        int parentCenterX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int parentCenterY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        for (int pos : order) {
            View child = recycler.getViewForPosition(pos);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child);
            int h = getDecoratedMeasuredHeight(child);
            float diff = pos - center;
            int cx = parentCenterX;
            int cy = parentCenterY;
            if (mOrientation == HORIZONTAL) {
                cx += Math.round(diff * size);
            } else {
                cy += Math.round(diff * size);
            }
            layoutDecoratedWithMargins(child, cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
            if (mPostLayoutListener != null) {
                ItemTransformation t = mPostLayoutListener.transformChild(child, diff, mOrientation);
                child.setScaleX(t.mScaleX);
                child.setScaleY(t.mScaleY);
                child.setTranslationX(t.mTranslationX);
                child.setTranslationY(t.mTranslationY);
            }
        }
        recycleScrap(recycler);
    }

    private void recycleScrap(RecyclerView.Recycler recycler) {
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        int target = Math.max(0, Math.min(mScrollOffset + delta, maxScrollOffset(state.getItemCount())));
        int consumed = target - mScrollOffset;
        mScrollOffset = target;
        fill(recycler, state);
        return consumed;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == HORIZONTAL ? scrollBy(dx, recycler, state) : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == VERTICAL ? scrollBy(dy, recycler, state) : 0;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0) {
            return;
        }
        mPendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                return mOrientation == HORIZONTAL ? distanceToCenter(getPosition(view)) : 0;
            }

            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference) {
                return mOrientation == VERTICAL ? distanceToCenter(getPosition(view)) : 0;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /** Negative of the scroll still needed to centre the item (the smooth scroller's sign). */
    private int distanceToCenter(int position) {
        return mScrollOffset - position * itemSize();
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        // The target's centre offset is compared with the current offset, and a target already
        // centred gets -1.
        float direction = targetPosition * itemSize() > mScrollOffset ? 1f : -1f;
        return mOrientation == HORIZONTAL ? new PointF(direction, 0f) : new PointF(0f, direction);
    }
}
