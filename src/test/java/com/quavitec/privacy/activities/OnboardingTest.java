/*
 * Robolectric tests that walk the onboarding screens in launch order. The testimonials screen
 * returned by StartRunner leads to the promise screen. Its policy link opens only once an activity
 * can handle https links, and its proceed button moves on to device validation. Device validation
 * is checked for both of its failure dialogs, the activation-code field for its length limits, and
 * the VPN permission screen for both a refused and a granted consent. The static helpers at the
 * end turn a started intent into a live activity, wait for a dialog to be shown and collect
 * visible texts, so dialogs are matched by their wording. The same default preferences are shared
 * through prefs.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.quavitec.privacy.R;
import com.quavitec.privacy.StartRunner;
import com.quavitec.privacy.services.BlockerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.quavitec.privacy.TestHost.await;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding from the launcher: intro screens, device validation, activation-code field, VPN permission. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * JUnit creates a new instance for each test, so this reads the default preferences of the
     * application Robolectric set up for that test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void introLeadsFromTheLauncherThroughThePromiseAndItsPolicyLinkToDeviceValidation() throws Exception {
        Activity testimonials = StartRunner.start(null);
        testimonials.findViewById(R.id.testimonial_button_proceed).performClick();
        // The screens only record the intents they start; open() builds the named activity from
        // the recorded intent, as the system would.
        Activity promise = open(shadowOf(testimonials).getNextStartedActivity());
        assertEquals(PromiseActivity.class, promise.getClass());

        TextView policy = promise.findViewById(R.id.text_privacyPolicy);
        // The link is clicked twice, before and after a browser is registered: with no matching
        // activity the screen must start nothing rather than fail.
        policy.performClick();
        assertNull("no browser installed: nothing is started", shadowOf(promise).getNextStartedActivity());
        // The filter has the action, default category and scheme that an implicit https view
        // intent needs to resolve to an activity.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        ComponentName browserActivity = new ComponentName("org.example.browser", "org.example.browser.Main");
        // The shadow package manager has to know the activity before an intent filter can be
        // attached to it, so this call comes first.
        shadowOf(promise.getPackageManager()).addActivityIfNotPresent(browserActivity);
        shadowOf(promise.getPackageManager()).addIntentFilterForActivity(browserActivity, browser);
        policy.performClick();
        Intent opened = shadowOf(promise).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.vendor.example/privacyPolicy.html", opened.getDataString());

        promise.findViewById(R.id.button_proceed).performClick();
        assertEquals(SecureAndProtectOnBoardingActivity.class.getName(),
                shadowOf(promise).getNextStartedActivity().getComponent().getClassName());
        // Proceeding also finishes the promise screen, so it is not left on the back stack.
        assertTrue(promise.isFinishing());
    }

    @Test
    public void deviceValidationFailsWithTheAppsOwnDialogAndNothingIsActivated() throws Exception {
        // No ANDROID_ID: the serial is "unknown", the app refuses and closes on OKAY.
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), SecureAndProtectOnBoardingActivity.class));
        // Validation finishes in background work and shows its dialog later, so the test waits for
        // a showing dialog instead of reading it right away.
        Dialog dialog = awaitDialog();
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Unknown Device"));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // An unknown device ends onboarding here: the screen finishes after OKAY.
        assertTrue(screen.isFinishing());

        // With a serial the request goes to the activation server, which is unreachable here.
        ShadowDialog.reset();
        // Any non-empty ANDROID_ID gives the device a serial, which takes the screen past the
        // unknown-device refusal to the server request.
        Settings.Secure.putString(screen.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        screen = open(new Intent(RuntimeEnvironment.getApplication(), SecureAndProtectOnBoardingActivity.class));
        shown = texts(awaitDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("No Connection") && shown.contains("Try Again"));
        // Unlike the unknown-device case, a failed connection leaves the screen open, offering a
        // retry, and starts nothing.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Neither trial key is written, so a failed validation leaves no trial state behind.
        assertFalse(prefs.contains("isTrialPeriodActivated") || prefs.contains("isTrialPeriodExpired"));
    }

    @Test
    public void activationCodeFieldAcceptsOnlyNineToFifteenCharacters() throws Exception {
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), SecureAndProtectOnBoardingActivity.class));
        EditText code = screen.findViewById(R.id.edit_activationCode);
        Button submit = screen.findViewById(R.id.button_submitActivation);
        // The button starts disabled because the field starts empty.
        assertFalse("empty", submit.isEnabled());
        // The refused inputs have 8 and 16 characters, just outside the limits; the accepted
        // inputs have 9 and 15, right on them.
        String[] refused = {"12345678", "1234567890123456", ""};
        String[] accepted = {"123456789", "123456789012345"};
        // Accepted texts are tried first, so every refused text must turn an enabled button off
        // again; this shows the check runs on each text change.
        for (String text : accepted) {
            code.setText(text);
            assertTrue(text, submit.isEnabled());
        }
        for (String text : refused) {
            code.setText(text);
            assertFalse(text, submit.isEnabled());
        }
    }

    @Test
    public void grantingVpnPermissionStartsProtectionAndOpensHome() throws Exception {
        // Set to true so the granted path can be shown clearing it.
        prefs.edit().putBoolean("FIRST_LAUNCH", true).apply();
        // A non-null prepare result means the user has not consented yet, so the screen has to
        // start this consent intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), RequestVpnPermissionOnBoardingActivity.class));

        // Denied: the user stays here with protection off.
        screen.findViewById(R.id.button_proceed).performClick();
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Robolectric records a started-for-result intent in both queues; reading it from the
        // plain queue as well keeps it from being taken for a second start later.
        assertEquals(consent, shadowOf(screen).getNextStartedActivity());
        shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // Advances two seconds of looper time, so any delayed step a refusal might post would have
        // run before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The default of true means only an explicitly stored false passes.
        assertFalse(prefs.getBoolean("blockerEnabled", true));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Granted: BlockerService is started, then home opens and onboarding is over.
        screen.findViewById(R.id.button_proceed).performClick();
        consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Discards the consent intent from the plain queue, so the next read of that queue gets
        // the home screen.
        shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        Intent service, started = null;
        // Drains every service start the grant caused and keeps the last one; the checks apply to
        // the final start.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started = service;
        }
        assertEquals(BlockerService.class.getName(), started.getComponent().getClassName());
        assertEquals(BlockerService.Command.start, started.getSerializableExtra(BlockerService.EXTRA_COMMAND));
        // Home opens after a delay, and 1200 ms of looper time is enough for it to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        assertFalse(prefs.getBoolean("FIRST_LAUNCH", true));
        // Granting also stores STANDARD as the protection level, alongside enabling the blocker
        // and ending the first launch.
        assertEquals("STANDARD", prefs.getString("PROTECTION_LEVEL", ""));
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // The intent must name its component; for an implicit intent getComponent() returns null.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Passing the intent to buildActivity makes it the activity's getIntent(), so extras such
        // as a command reach the screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper, and the background work the screen waits for, until a dialog is shown. */
    static Dialog awaitDialog() throws InterruptedException {
        // Requiring isShowing, not just a dialog, keeps a dialog that was created but dismissed
        // from ending the wait.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first over the view tree, collecting non-empty texts of visible views. A hidden group
     * is skipped with all its children. Buttons are TextViews, so button labels such as "Try
     * Again" are collected too.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
