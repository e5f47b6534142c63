package com.android.tools.r8;

import android.content.Context;
import android.content.res.Resources;
import android.os.StrictMode;
import android.widget.ImageView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

/**
 * Code sequences that the R8 shrinker moved out of their call sites ("outlining"); each method is
 * exactly the snippet its callers had inline.
 */
public final class GeneratedOutlineSupport {

    private GeneratedOutlineSupport() {
    }

    /**
     * A new StringBuilder holding the text, to be appended to.
     */
    public static StringBuilder outline13(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * Sets the colour resource as the text colour of a button of the group.
     */
    public static void outline16(Context context, int colorRes, Resources.Theme theme, RadioRealButton button, RadioRealButtonGroup group) {
        button.setTextColor(context.getResources().getColor(colorRes, theme));
    }

    /**
     * Developer-build diagnostics: StrictMode reports everything it detects to the log.
     */
    public static void outline17() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    /**
     * Tints the image with the colour resource.
     */
    public static void outline18(Context context, int colorRes, Resources.Theme theme, ImageView imageView) {
        imageView.setColorFilter(context.getResources().getColor(colorRes, theme));
    }

    /**
     * Shows the drawable resource in the image view.
     */
    public static void outline19(Context context, int drawableRes, Resources.Theme theme, ImageView imageView) {
        imageView.setImageDrawable(context.getResources().getDrawable(drawableRes, theme));
    }

    /**
     * Sets the colour resource as the text colour of the button.
     */
    public static void outline20(Context context, int colorRes, Resources.Theme theme, RadioRealButton button) {
        button.setTextColor(context.getResources().getColor(colorRes, theme));
    }
}
