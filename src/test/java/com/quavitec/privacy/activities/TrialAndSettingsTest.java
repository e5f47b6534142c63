/*
 * Robolectric tests that open the upgrade screen, the trial-expiry notice and the freemium My
 * Settings screen with their preferences stored beforehand, then check what each shows and starts.
 * Trial state lives in the default shared preferences, which each test writes before opening a
 * screen. Subscription offers come from a test hook on IAB that is cleared after every test. No
 * server is reachable, so the purchase, activation-code and profile-refresh paths are checked for
 * refusing or timing out without changing the stored state. Event bus posts and main-looper idling
 * take the place of the worker and services that drive the screens.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.Utils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.quavitec.privacy.TestHost.await;
import static com.quavitec.privacy.activities.OnboardingTest.awaitDialog;
import static com.quavitec.privacy.activities.OnboardingTest.open;
import static com.quavitec.privacy.activities.OnboardingTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade screen, the trial-expiry notice and My Settings, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class TrialAndSettingsTest {

    /**
     * The application's default preferences are the same store the screens read, so values put
     * here are seen by the activities.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void clearStore() {
        // Resetting the offers to null after every test keeps one test's plans off the next test's
        // upgrade screen.
        IAB.setSubscriptionsOnOfferForTest(null);
    }

    private void storeExpiredTrial() {
        // Together these three values describe a freemium device whose trial has ended. Tests read
        // isTrialPeriodExpired back to see that a failed step left it unchanged.
        prefs.edit().putString("devicePhase", DevicePhase.FREEMIUM.getKey())
                .putString("trialStatus", TrialStatus.EXPIRED.name()).putBoolean("isTrialPeriodExpired", true).apply();
    }

    @Test
    public void upgradeScreenShowsThePlansOnOfferAndBuyingIsRefusedUnpaid() throws Exception {
        storeExpiredTrial();
        // Each offer is a JSON string with a product id and a display price, which the screen
        // shows as given.
        IAB.setSubscriptionsOnOfferForTest(Arrays.asList(
                "{\"productId\":\"com.quavitec.intelligent.privacy.firewall.subs.monthly.may19\",\"price\":\"$4.99\"}",
                "{\"productId\":\"com.quavitec.intelligent.privacy.firewall.subs.yearly.may19\",\"price\":\"$39.99\"}"));
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), TrialEndedActivity.class).putExtra("isTrialPeriodEnded", true));
        // Hidden loading dots mark that the offers have been read and the plans drawn.
        await(() -> screen.findViewById(R.id.loadingDots).getVisibility() == View.GONE);
        List<String> shown = texts(screen.getWindow().getDecorView());
        // The monthly plan is the default choice, so the upgrade button names its price.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("This is a premium feature", "$4.99", "$39.99", "Upgrade for $4.99/month")));

        // Tapping the yearly row switches the choice, and the button text and the yearly check box
        // follow.
        screen.findViewById(R.id.linearLayout_yearly).performClick();
        assertEquals("Upgrade for $39.99/year", ((Button) screen.findViewById(R.id.button_upgrade)).getText().toString());
        assertTrue(((CompoundButton) screen.findViewById(R.id.checkbox_selectYearly)).isChecked());

        screen.findViewById(R.id.button_upgrade).performClick();
        // Idling lets any posted purchase step run. The assertions then check that none started,
        // that the screen stays open and that the device is still unsubscribed.
        shadowOf(getMainLooper()).idle();
        assertNull("no purchase flow opens", shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(screen.isFinishing());
        assertFalse(Utils.isDeviceSubscribed(screen));
    }

    @Test
    public void activationCodeOnTheUpgradeScreenIsCheckedThenRefusedByTheUnreachableServer() throws Exception {
        storeExpiredTrial();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), TrialEndedActivity.class));
        screen.findViewById(R.id.text_redeemText).performClick();
        Dialog codeDialog = awaitDialog();
        EditText code = codeDialog.findViewById(R.id.editText_activationCode);
        Button proceed = codeDialog.findViewById(R.id.button_proceed);
        code.setText("ABCD1234");
        // The proceed button is enabled only from nine characters: eight keeps it off, nine turns
        // it on.
        assertFalse("8 characters", proceed.isEnabled());
        code.setText("ABCD12345");
        assertTrue("9 characters", proceed.isEnabled());

        proceed.performClick();
        // With no server reachable, the check ends in a new dialog that replaces the code dialog
        // and offers to try again.
        await(() -> ShadowDialog.getLatestDialog() != codeDialog);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(Arrays.asList("No Connection", "Try Again")));
        // Nothing changes on failure: the screen stays, no screen is started, the expiry flag
        // stays true and no subscription is recorded.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(prefs.getBoolean("isTrialPeriodExpired", false));
        assertFalse(Utils.isDeviceSubscribed(screen));
    }

    @Test
    public void trialExpiryNoticeIsShownOnceWhenTheStoredAttributesSayTheTrialEnded() throws Exception {
        // An active trial: the check the worker triggers shows nothing.
        prefs.edit().putString("devicePhase", DevicePhase.TRIAL.getKey()).putString("trialStatus", TrialStatus.AVAILABLE.name())
                .putBoolean("isTrialPeriodActivated", true).putBoolean("FIRST_LAUNCH", false).apply();
        TestHost.initWorkManager(RuntimeEnvironment.getApplication());
        Activity home = open(new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class));
        // Each call removes one recorded start, so the loop empties the queue and later assertions
        // see only starts caused by the event.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop what home started on its own
        }
        // Idling the main looper after the post runs the trial check before the assertions look at
        // its effects.
        EventBus.getDefault().post(new ServiceToFragmentEvent("checkTrialExpiredShowPopUp"));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        // An active trial neither starts the notice nor sets ACTIVATION_EXPIRED.
        assertFalse(prefs.contains("ACTIVATION_EXPIRED"));

        // The attributes now say FREEMIUM and EXPIRED: the notice opens, once.
        prefs.edit().remove("isTrialPeriodActivated").apply();
        storeExpiredTrial();
        EventBus.getDefault().post(new ServiceToFragmentEvent("checkTrialExpiredShowPopUp"));
        shadowOf(getMainLooper()).idle();
        Intent notice = shadowOf(home).getNextStartedActivity();
        assertEquals(TrialExpiredActivity.class.getName(), notice.getComponent().getClassName());
        assertTrue(prefs.getBoolean("ACTIVATION_EXPIRED", false));
        // ACTIVATION_EXPIRED was set when the notice opened. With it stored, this third post
        // starts nothing, so the notice appears once.
        EventBus.getDefault().post(new ServiceToFragmentEvent("checkTrialExpiredShowPopUp"));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());

        // The notice: Upgrade opens the upgrade screen; Continue free offers My Settings.
        Activity expired = open(notice);
        expired.findViewById(R.id.button_upgrade).performClick();
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        // A fresh instance is opened for the second path so that each button is tried on its own.
        expired = open(notice);
        // Continue free asks for confirmation in an alert dialog. Only its positive button leads
        // to My Settings and finishes the notice.
        expired.findViewById(R.id.button_ContinueFree).performClick();
        ((androidx.appcompat.app.AlertDialog) awaitDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(FreemiumMySettingsActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertTrue(expired.isFinishing());
    }

    @Test
    public void mySettingsShowsPlanStatusAndDefinitionsAndHoldsItsSwitchAndRefreshes() throws Exception {
        // The launcher opens the profile database, whose seeding job runs before My Settings is reached.
        AppProfileDatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getAppProfileVersionMetaDao().queryForAll();
        // The version is read from the seeded table rather than written into the test, so the
        // expected text follows whatever the seed holds.
        TestHost.runQueuedJobs();
        String profileVersion = AppProfileDatabaseHelper.getHelper(RuntimeEnvironment.getApplication())
                .getAppProfileVersionMetaDao().queryBuilder().queryForFirst().getProfileVersion();
        // With 14 trial days and 12 used, the screen shows 2 days left. The Cool theme decides the
        // toolbar colour checked below.
        prefs.edit().putString("GLOBAL_APP_THEME", "Cool").putBoolean("isTrialPeriodActivated", true)
                .putLong("trialDays", 14L).putLong("trialDaysUsed", 12L)
                .putString("TrackerDefinitionVersion", "2.0.7").putString("RemoteTrackerLastUpdateDate", "2024-05-01 10:00:00").apply();
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), FreemiumMySettingsActivity.class));
        // Idling lets the screen finish filling its views before the texts are collected.
        shadowOf(getMainLooper()).idle();
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("2", "day\nleft", "Version 2.0.7",
                "Last updated on 2024-05-01 10:00:00", "Version " + profileVersion)));
        assertEquals(screen.getColor(R.color.color_redmorph_cyan_primary_cool),
                ((ColorDrawable) screen.findViewById(R.id.mySettings_toolbar).getBackground()).getColor());

        // Attributes stored while the screen is open (as the refresh or the worker stores them) show at once.
        TrafficControllerAttributes attributes = new TrafficControllerAttributes();
        attributes.setDevicePhase(DevicePhase.TRIAL);
        attributes.setSubscriptionType(ActivationOrderSubscriptionTypes.MONTHLY);
        attributes.setTrialStatus(TrialStatus.AVAILABLE);
        // Given the screen and prefs, setDeviceActivationParameters stores the attributes. TRIAL
        // with AVAILABLE is then shown as Premium Trial, and the plan text is the monthly title.
        RMHelper.setDeviceActivationParameters(screen, attributes, prefs);
        assertEquals("Premium Trial", ((TextView) screen.findViewById(R.id.text_current_status)).getText().toString());
        assertEquals(ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle(), ((TextView) screen.findViewById(R.id.text_current_plan)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_select_plan).getVisibility());

        // The daily tracker-definition switch follows and stores the user's choice.
        CompoundButton daily = screen.findViewById(R.id.switch_Freemium_dailyTrackerDefinitionUpdate);
        // The switch starts off when no preference is stored. The second check uses a default of
        // true, so it passes only if false was actually written.
        assertFalse(daily.isChecked());
        daily.performClick();
        assertTrue(prefs.getBoolean("RemoteTrackerUpdatePreference", false));
        daily.performClick();
        assertFalse(prefs.getBoolean("RemoteTrackerUpdatePreference", true));

        // Tracker refresh: disabled until the download service reports success, then only reports "latest".
        View refreshTracker = screen.findViewById(R.id.imageView_UpdateTracker);
        refreshTracker.performClick();
        assertFalse(refreshTracker.isClickable());
        // The new version and date are stored before the event, as a download would store them.
        // The screen shows them once the success message arrives.
        prefs.edit().putString("TrackerDefinitionVersion", "2.0.8").putString("RemoteTrackerLastUpdateDate", "2024-06-01 09:00:00").apply();
        TrackerLibrary downloaded = new TrackerLibrary();
        downloaded.message = "RemoteTrackerDownloadIsSuccessful";
        EventBus.getDefault().post(downloaded);
        shadowOf(getMainLooper()).idle();
        assertTrue(refreshTracker.isClickable());
        assertTrue(texts(screen.getWindow().getDecorView()).containsAll(Arrays.asList("Version 2.0.8", "Last updated on 2024-06-01 09:00:00")));
        refreshTracker.performClick();
        // The definition is now current, so a tap only shows the "latest" toast; one second of
        // idling lets it appear.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("You are using the latest tracker definition.", ShadowToast.getTextOfLatestToast());

        // Profile refresh: held off while the (unreachable) server is asked; the stored version stays.
        View refreshProfile = screen.findViewById(R.id.imageView_apply_latest_profile);
        refreshProfile.performClick();
        assertFalse(refreshProfile.isClickable());
        // Thirty-three seconds of looper time covers the wait on the unreachable server. After
        // that the button is clickable again and the shown version is still the seeded one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(33));
        assertTrue(refreshProfile.isClickable());
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Version " + profileVersion));
    }
}
