// Stand-in for the RadioRealButton library's RadioRealButton: one segment (optional icon and text)
// of a RadioRealButtonGroup. Read from XML without custom attributes: android:text, android:src
// (the icon) and android:checked (the group's initially selected button).
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Builds a hidden icon view and a hidden text view, and shows each only when the layout gives
 * android:src or android:text; android:checked is kept for the group to read through
 * isCheckedInXml. The attribute ids are sorted before obtainStyledAttributes, and binarySearch
 * then finds each id's index in the TypedArray.
 */
public class RadioRealButton extends LinearLayout {

    private final ImageView mImageView;
    private final TextView mTextView;
    private boolean mCheckedInXml;

    public RadioRealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        mImageView = new ImageView(context);
        mImageView.setVisibility(GONE);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setVisibility(GONE);
        mTextView.setPadding(pad, 0, pad, 0);
        addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (getPaddingTop() == 0 && getPaddingBottom() == 0) {
            setPadding(getPaddingLeft(), pad, getPaddingRight(), pad);
        }

        if (attrs != null) {
            int[] wanted = {android.R.attr.text, android.R.attr.src, android.R.attr.checked};
            int[] sorted = wanted.clone();
            Arrays.sort(sorted);
            TypedArray a = context.obtainStyledAttributes(attrs, sorted);
            try {
                CharSequence text = a.getText(Arrays.binarySearch(sorted, android.R.attr.text));
                if (text != null) {
                    mTextView.setText(text);
                    mTextView.setVisibility(VISIBLE);
                }
                Drawable icon = a.getDrawable(Arrays.binarySearch(sorted, android.R.attr.src));
                if (icon != null) {
                    mImageView.setImageDrawable(icon);
                    mImageView.setVisibility(VISIBLE);
                }
                mCheckedInXml = a.getBoolean(Arrays.binarySearch(sorted, android.R.attr.checked), false);
            } finally {
                a.recycle();
            }
        }
    }

    /** Whether the layout marks this button as the group's initial selection. */
    boolean isCheckedInXml() {
        return mCheckedInXml;
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setDrawableTint(int color) {
        mImageView.setColorFilter(color);
    }

    public void setTypeface(Typeface typeface) {
        mTextView.setTypeface(typeface);
    }
}
