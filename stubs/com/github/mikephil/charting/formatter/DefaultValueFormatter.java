// Stand-in for the MPAndroidChart library's default formatter, used for values and axis labels
// when the app sets none: whole numbers without decimals, others with one decimal.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class DefaultValueFormatter implements IValueFormatter, IAxisValueFormatter {

    public static final DefaultValueFormatter INSTANCE = new DefaultValueFormatter();

    /**
     * Decimals are optional here, so 5 prints as 5, where MPAndroidChart's formatter prints a
     * fixed count, such as 5.0.
     */
    private final DecimalFormat mFormat = new DecimalFormat("###,###,###,##0.#");

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return format(value);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format(value);
    }

    private synchronized String format(float value) {
        // no "-0" for values that are zero but for float rounding
        return mFormat.format(Math.abs(value) < 1e-5f ? 0f : value);
    }
}
