package com.quavitec.intelligent.privacy.sentinel.abstracts;

import android.content.Context;

/**
 * A ViewPager page that its host activity notifies when the page becomes the selected one.
 */
public interface FragmentLifeCycle {

    void onResumeFragment(Context context);
}
