/*
 * Checks, under Robolectric and against the application's default SharedPreferences, how shared
 * helpers behave when the app's own code drives them. The helpers covered are the licence gate
 * Utils.isDeviceSubscribed, the activation-code submit rule, the whitelist-all dialog's selection
 * handling, and the string, word and domain helpers. serverAnswers sends portal JSON through Gson
 * and RMHelper, so the gate is tested against the keys RMHelper actually writes, not keys set by
 * hand. Within a test every step shares the one prefs instance, so each answer is written over
 * whatever the earlier steps left. clear() is called where leftover keys could decide the result.
 */
package com.quavitec.privacy.utils.blanket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.StartRunner;
import com.quavitec.privacy.activities.SecureAndProtectOnBoardingActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.helpers.resource.RMHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the shared classes carry, read through the app's own callers and writers.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    /**
     * One day in milliseconds (86,400,000). End dates are placed a whole number of days before or
     * after the current time.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Robolectric gives each test a fresh application, so these prefs start empty; the "fresh
     * install" assertion depends on that.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Stores an activation-portal answer as the app does: Gson (as Retrofit) and RMHelper. */
    private void serverAnswers(String json) {
        // Gson's fromJson(String) reads leniently, so the test JSON can leave names and enum
        // values unquoted.
        RMHelper.setDeviceActivationParameters(context, new Gson().fromJson(json, TrafficControllerAttributes.class), prefs);
    }

    private static String isoDay(long millis) {
        // Keeps only the calendar day in the default time zone and drops the time of day. The
        // trial answers carry a day string, unlike the paid answers, which carry epoch millis.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    @Test
    public void licenceGateReadsWhatTheAppStoresAfterServerAnswers() {
        // With nothing stored the gate is closed.
        assertFalse("fresh install", Utils.isDeviceSubscribed(context));
        prefs.edit().putLong("SubscriptionEndDate", System.currentTimeMillis() + 30 * DAY).apply();
        // A future end date on its own does not open the gate; a paid phase must also be stored.
        assertFalse("an end date without a paid phase", Utils.isDeviceSubscribed(context));

        long now = System.currentTimeMillis();
        serverAnswers("{devicePhase:PREMIUM, trialStatus:PURCHASED, subscriptionType:YEARLY, subscriptionEndDate:" + (now + 30 * DAY) + "}");
        // The same paid answer opens or closes the gate depending only on whether
        // subscriptionEndDate is after the current time.
        assertTrue("paid, end date ahead", Utils.isDeviceSubscribed(context));
        serverAnswers("{devicePhase:PREMIUM, trialStatus:PURCHASED, subscriptionType:YEARLY, subscriptionEndDate:" + (now - DAY) + "}");
        assertFalse("paid, end date passed", Utils.isDeviceSubscribed(context));
        serverAnswers("{devicePhase:PREMIUM, trialStatus:SPECIAL_CODE, subscriptionType:DEVICE_LIFETIME}");
        // No end date is sent here; the lifetime plan type alone is enough.
        assertTrue("device lifetime plan", Utils.isDeviceSubscribed(context));

        // A cancelled Play subscription (FreemiumMySettingsActivity): valid to its end, then freemium.
        prefs.edit().putString("devicePhase", "Subscription Canceled").remove("SubscriptionType")
                .putLong("SubscriptionEndDate", now + DAY).putBoolean("Device_is_not_valid", false).apply();
        assertTrue("cancelled, still in the paid period", Utils.isDeviceSubscribed(context));
        prefs.edit().putString("devicePhase", "Free Forever!").putBoolean("Device_is_not_valid", true).apply();
        // The end date is still a day ahead, but the freemium phase together with
        // Device_is_not_valid closes the gate.
        assertFalse("freemium / device not valid", Utils.isDeviceSubscribed(context));

        // Clearing prefs removes the paid keys, so the trial cases below are judged only on trial
        // data.
        prefs.edit().clear().apply();
        serverAnswers("{devicePhase:TRIAL, trialStatus:AVAILABLE, trialEndDate:'" + isoDay(now + 5 * DAY) + "'}");
        assertTrue("trial running", Utils.isDeviceSubscribed(context));
        // The end day lies two days back, so the stored day is before today whatever the time of
        // day.
        serverAnswers("{devicePhase:TRIAL, trialStatus:AVAILABLE, trialEndDate:'" + isoDay(now - 2 * DAY) + "'}");
        assertFalse("trial past its last day", Utils.isDeviceSubscribed(context));
        serverAnswers("{devicePhase:FREEMIUM, trialStatus:EXPIRED, statusLastUpdated:" + now + "}");
        assertFalse("trial expired, device freemium", Utils.isDeviceSubscribed(context));
        // The onboarding's own record of an expired trial, with the trial flag left from before.
        prefs.edit().clear().putBoolean("isTrialPeriodActivated", true).putString("trialStatus", "EXPIRED").apply();
        // The EXPIRED status wins over an isTrialPeriodActivated flag left set to true.
        assertFalse("trialStatus EXPIRED", Utils.isDeviceSubscribed(context));
    }

    @Test
    public void activationCodeFieldEnablesSubmitForNineToFifteenCharacters() {
        // setup() takes the activity through create, start, resume and visible, so the field and
        // button are in place before any text is typed.
        Activity activity = Robolectric.buildActivity(SecureAndProtectOnBoardingActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.edit_activationCode);
        Button submit = activity.findViewById(R.id.button_submitActivation);

        // An empty field leaves submit disabled.
        assertFalse(submit.isEnabled());
        code.setText("12345678");
        assertFalse(submit.isEnabled());
        // Nine characters is the lowest length that enables submit, so the lower bound is
        // inclusive.
        code.setText("123456789");
        assertTrue(submit.isEnabled());
        // Six more characters make 15, the inclusive upper bound.
        code.append("012345");
        assertTrue("15 characters", submit.isEnabled());
        // A 16th character disables submit again.
        code.append("6");
        assertFalse("16 characters", submit.isEnabled());
    }

    @Test
    public void whitelistAllDialogSeesThePreviousSelectionInsideTheClickListener() throws Exception {
        Activity activity = StartRunner.start("com.quavitec.privacy.activities.DataAndFirewallScreenActivity");
        // With fresh prefs the device is unpaid, so the tap starts TrialEndedActivity with
        // isTrialPeriodEnded set to true and opens no dialog.
        activity.findViewById(R.id.image_globalWhiteList).performClick();
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals("unpaid device is sent to the upgrade screen", TrialEndedActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(upgrade.getBooleanExtra("isTrialPeriodEnded", false));
        assertNull(ShadowDialog.getLatestDialog());

        // The activity is not restarted before the second tap. The dialog opening therefore shows
        // the gate is read at click time, not when the screen starts.
        serverAnswers("{devicePhase:PREMIUM, trialStatus:PURCHASED, subscriptionType:MONTHLY, subscriptionEndDate:" + (System.currentTimeMillis() + DAY) + "}");
        activity.findViewById(R.id.image_globalWhiteList).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        RadioRealButtonGroup group = dialog.findViewById(R.id.segmentedButton_controlBackgroundConnections);
        // Position 2 is the stored "app defaults" setting; the screen applies it before any tap.
        assertEquals("stored setting: app defaults", 2, group.getPosition());

        RadioRealButton whitelist = group.getButtons().get(0);
        // The click reaches the group's listener while getPosition() still returns 2. Only after
        // the listener returns does the group move its selection.
        whitelist.performClick();
        // The listener recolours only when the tapped button differs from getPosition().
        int white = context.getResources().getColor(R.color.white, null);
        // Index 1 is the TextView, because RadioRealButton adds its ImageView first and its
        // TextView second.
        assertEquals(white, ((TextView) whitelist.getChildAt(1)).getCurrentTextColor());
        // The selection moves to 0 only after the listener has run.
        assertEquals(0, group.getPosition());
    }

    @Test
    public void stringWordAndDomainRules() {
        assertTrue(StringUtils.equalsIgnoreCase("UNKNOWN", "unknown"));
        // A null first argument gives false rather than throwing.
        assertFalse(StringUtils.equalsIgnoreCase(null, "unknown"));
        assertArrayEquals(new String[] {"a", "b", "c"}, StringUtils.addArray(new String[] {"a"}, new String[] {"b", "c"}));
        // A null second array leaves only the first array's items.
        assertArrayEquals(new String[] {"a"}, StringUtils.addArray(new String[] {"a"}, null));

        assertEquals("Read Your Contacts", WordUtils.capitalizeFully("read YOUR contacts"));
        // The rest of each word is lower-cased, and a hyphen does not start a new word, so the
        // result is "Non-system".
        assertEquals("Mark All As Non-system", WordUtils.capitalizeFully("MARK ALL AS NON-SYSTEM"));

        // The label just before the public suffix is returned, without subdomains.
        assertEquals("vendorname", RedmorphUtils.getDomain("api.vendorname.com"));
        // A trailing dot and a two-part suffix such as co.uk are both removed.
        assertEquals("vendorname", RedmorphUtils.getDomain("www.vendorname.co.uk."));
        // A "Blocked-" prefix stays part of the returned label.
        assertEquals("Blocked-tracker", RedmorphUtils.getDomain("Blocked-tracker.net"));
        // IPv4, prefixed IPv4 and IPv6 literals come back unchanged.
        assertEquals("10.0.0.1", RedmorphUtils.getDomain("10.0.0.1"));
        assertEquals("Blocked-10.0.0.1", RedmorphUtils.getDomain("Blocked-10.0.0.1"));
        assertEquals("fe80::1", RedmorphUtils.getDomain("fe80::1"));
    }
}
