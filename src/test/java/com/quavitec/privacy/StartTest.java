/*
 * Checks that a fresh install opened from the launcher is routed to TestimonialsActivity and shows
 * a Proceed button.
 */
package com.quavitec.privacy;

import android.app.Activity;

import com.quavitec.privacy.activities.TestimonialsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserIsRoutedFromTheLauncherToTheFirstOnboardingScreen() throws Exception {
        // Passing null skips the named screen, so only the launcher and the starts it chains are
        // followed.
        Activity shown = StartRunner.start(null);

        assertEquals(TestimonialsActivity.class, shown.getClass());
        assertTrue(StartRunner.visibleTexts(shown).contains("Proceed"));
    }
}
