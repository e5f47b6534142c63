// Stand-in for the RadioRealButton library's RadioRealButtonGroup: a segmented control made of its
// RadioRealButton children (in XML order). A tap on a button calls the OnClickedButtonListener and
// only then moves the selection, so getPosition() inside the listener is still the previous one.
// setPosition selects without calling the listener. The selected segment is filled with the
// selector colour and the group is outlined with the border colour.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RadioRealButtonGroup extends LinearLayout {

    public interface OnClickedButtonListener {
        void onClickedButton(RadioRealButton button, int position);
    }

    private final List<RadioRealButton> mButtons = new ArrayList<>();
    private int mPosition = -1;
    private OnClickedButtonListener mOnClickedButtonListener;
    private boolean mGroupClickable = true;
    private final Paint mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mRadius;

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mSelectorPaint.setStyle(Paint.Style.FILL);
        mSelectorPaint.setColor(Color.GRAY);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(density);
        mBorderPaint.setColor(Color.GRAY);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof RadioRealButton) {
            // segments share the width equally
            super.addView(child, index, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            final RadioRealButton button = (RadioRealButton) child;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(button);
                }
            });
            collectButtons();
            if (button.isCheckedInXml()) {
                mPosition = mButtons.indexOf(button);
            }
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child instanceof RadioRealButton) {
            collectButtons();
            if (mPosition >= mButtons.size()) {
                mPosition = -1;
            }
        }
    }

    private void collectButtons() {
        mButtons.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof RadioRealButton) {
                mButtons.add((RadioRealButton) v);
            }
        }
    }

    private void onButtonClicked(RadioRealButton button) {
        if (!isEnabled() || !mGroupClickable || !button.isEnabled()) {
            return;
        }
        int position = mButtons.indexOf(button);
        if (position < 0) {
            return;
        }
        if (mOnClickedButtonListener != null) {
            mOnClickedButtonListener.onClickedButton(button, position);
        }
        mPosition = position;
        invalidate();
    }

    /** The buttons in layout order. */
    public List<RadioRealButton> getButtons() {
        return mButtons;
    }

    /** Selected index, -1 when nothing is selected. */
    public int getPosition() {
        return mPosition;
    }

    /** Selects the button at position (without calling the listener); out-of-range is ignored. */
    public void setPosition(int position, boolean hasAnimation) {
        // hasAnimation is ignored, so the selector jumps at once. The library animates the move
        // when hasAnimation is true.
        if (position < 0 || position >= mButtons.size()) {
            return;
        }
        mPosition = position;
        invalidate();
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        mOnClickedButtonListener = listener;
    }

    public void setSelectorColor(int color) {
        mSelectorPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    /** A non-clickable group ignores button taps. */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        mGroupClickable = clickable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPosition >= 0 && mPosition < mButtons.size()) {
            RadioRealButton selected = mButtons.get(mPosition);
            mRect.set(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom());
            canvas.drawRoundRect(mRect, mRadius, mRadius, mSelectorPaint);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float half = mBorderPaint.getStrokeWidth() / 2f;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawRoundRect(mRect, mRadius, mRadius, mBorderPaint);
    }
}
