/*
 * Decides whether premium features are unlocked, using only activation values held in the default
 * SharedPreferences. isDeviceSubscribed rules out invalid and freemium devices first, then checks
 * the paid phases, then falls through to isTrialActive. isPhase lets a stored phase match either
 * its key or its enum name. Nothing is cached; every call reads the preferences again.
 */
package com.quavitec.privacy.utils.blanket;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Licence helpers.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The licence gate of the premium features. It reads only the activation attributes that the
     * app stores in the default SharedPreferences (from the activation portal, a Play purchase or a
     * redeemed code); a missing value never counts, so a fresh install is not subscribed.
     * <ul>
     * <li>Never subscribed when "Device_is_not_valid" is true or "devicePhase" is FREEMIUM.</li>
     * <li>Paid: "devicePhase" is PREMIUM or CANCELED (a cancelled plan runs to the end of the paid
     * period) and the stored "SubscriptionEndDate" (epoch ms) is still ahead; a PREMIUM device on
     * the device-lifetime plan ("SubscriptionType") has no end date.</li>
     * <li>Trial: "isTrialPeriodActivated" is true, neither "isTrialPeriodExpired" nor
     * "trialStatus" EXPIRED is stored, and a stored "trialEndDate" (dd MMM yyyy) has not passed.</li>
     * </ul>
     */
    public static boolean isDeviceSubscribed(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked first, so an invalid device overrides a paid phase or an active trial.
        if (prefs.getBoolean("Device_is_not_valid", false)) {
            return false;
        }
        String devicePhase = prefs.getString("devicePhase", "");
        // Freemium returns before the trial check, so trial values left in preferences cannot
        // unlock it.
        if (isPhase(devicePhase, DevicePhase.FREEMIUM)) {
            return false;
        }
        if (isPhase(devicePhase, DevicePhase.PREMIUM) || isPhase(devicePhase, DevicePhase.CANCELED)) {
            // The default 0 makes a missing end date count as passed; the comparison is against
            // current wall-clock epoch milliseconds.
            if (prefs.getLong("SubscriptionEndDate", 0L) > System.currentTimeMillis()) {
                return true;
            }
            // Only PREMIUM gets the lifetime exception; a CANCELED device without a future end
            // date falls through to the trial check.
            if (isPhase(devicePhase, DevicePhase.PREMIUM)
                    && ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle().equalsIgnoreCase(prefs.getString("SubscriptionType", ""))) {
                return true;
            }
        }
        // Also reached for an empty or unknown phase, so a device with only trial values can still
        // be subscribed.
        return isTrialActive(prefs);
    }

    /**
     * Any of the three negative trial values ends the trial whatever the date; a missing end date
     * means no date limit.
     */
    private static boolean isTrialActive(SharedPreferences prefs) {
        if (!prefs.getBoolean("isTrialPeriodActivated", false)
                || prefs.getBoolean("isTrialPeriodExpired", false)
                || TrialStatus.EXPIRED.name().equalsIgnoreCase(prefs.getString("trialStatus", ""))) {
            return false;
        }
        String trialEndDate = prefs.getString("trialEndDate", "");
        if (TextUtils.isEmpty(trialEndDate)) {
            return true;
        }
        try {
            // Month abbreviations are parsed in the device's default locale; text in another
            // language fails to parse and takes the catch branch.
            Date lastDay = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).parse(trialEndDate.trim());
            Calendar endOfTrial = Calendar.getInstance();
            endOfTrial.setTime(lastDay);
            // The trial includes its last day.
            endOfTrial.add(Calendar.DAY_OF_MONTH, 1);
            // The cut-off is the day after the parsed end date, at the parsed time of day. The
            // trial is therefore active through its whole last day and stops at the next midnight.
            return System.currentTimeMillis() < endOfTrial.getTimeInMillis();
        } catch (ParseException e) {
            // An unreadable end date leaves the decision to the trial flags above.
            return true;
        }
    }

    /**
     * The app stores DevicePhase.getKey(); the constant name is accepted as well.
     */
    private static boolean isPhase(String storedPhase, DevicePhase phase) {
        // Both comparisons ignore case, so lower- or upper-cased stored text matches.
        return phase.getKey().equalsIgnoreCase(storedPhase) || phase.name().equalsIgnoreCase(storedPhase);
    }
}
