/*
 * Collects the app's static helpers. It keeps no state except a cache of permission protection
 * levels. setDeviceActivationParameters writes the activation portal's attributes into the default
 * shared preferences, and the subscription date helpers read them back. A purchase payload goes
 * out as a Volley POST; when it fails, resend flags are left in the same preferences. Firewall
 * jobs go to WorkManager as one-time requests whose command travels under WORKER_COMMAND_KEY, and
 * a midnight alarm triggers the housekeeping, which records the day's counts in history before the
 * access table is cleared. Tracker definitions are reshaped into one canonical JSON, app risk is
 * scored from requested permissions, and small UI helpers cover menus, icons, dialogs and support
 * mail.
 */
package com.quavitec.privacy.helpers.resource;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.services.FirewallPeriodicWorker;
import com.quavitec.privacy.services.FirewallWorker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the activities, services and workers: device identity, activation
 * attribute storage, background job scheduling, tracker definition reshaping, statistics and a few
 * UI utilities.
 */
public class RMHelper {

    public static final String TAG = "RMHelper";

    /**
     * Tracker definition version the callers assume when none is stored.
     */
    public static final String DEFAULT_TRACKER_DEFINITION_VERSION = "2.0.4";

    /**
     * Housekeeping broadcast handled by RMHouseHoldingReceiver.
     */
    public static final String ACTION_HOUSE_HOLDING = "com.quavitec.privacy.HOUSE_HOLDING";

    /**
     * Input key that FirewallWorker and FirewallPeriodicWorker read their command from.
     */
    public static final String WORKER_COMMAND_KEY = "commandKey";

    /**
     * Format of "trialEndDate" and "TextSubscriptionEndDate" (TrialEndedActivity parses the trial
     * end date with it).
     */
    public static final String DISPLAY_DATE_PATTERN = "dd MMM yyyy";

    /**
     * Identifies the housekeeping PendingIntent. A later schedule call builds an identical intent
     * with this same code, so it matches and replaces the pending alarm instead of adding a second
     * one.
     */
    private static final int HOUSE_HOLDING_REQUEST_CODE = 123987;

    /**
     * Endpoint for the POST in sendSubscriptionPayload. The body is a JSON object, and success is
     * judged only by the reply's meta.result field.
     */
    private static final String UPDATE_SUBSCRIPTION_URL = "https://accounts.example/prod_api/updateSubscription";

    /**
     * The tracker list keys that callers iterate without a null check.
     */
    private static final String[] TRACKER_LIST_KEYS = {
            "analyticsLinks", "malwarePhishingLinks", "lowProtection", "custAnalytics", "custBasicAnalytics"
    };

    /**
     * Permissions that give an app control over other apps or the device; weighted higher than an
     * ordinary dangerous permission in the risk score.
     */
    private static final String[] HIGH_RISK_PERMISSIONS = {
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.BIND_ACCESSIBILITY_SERVICE",
            "android.permission.BIND_DEVICE_ADMIN",
            "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.PACKAGE_USAGE_STATS",
            "android.permission.WRITE_SETTINGS",
            "android.permission.BIND_VPN_SERVICE"
    };

    /**
     * Protection level per permission name; -1 when the permission is not known on this device.
     */
    private static final Map<String, Integer> PERMISSION_PROTECTION_CACHE = new ConcurrentHashMap<>();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RMHelper() {
    }

    // ---------------------------------------------------------------------------------------
    // Device identity and connectivity
    // ---------------------------------------------------------------------------------------

    /**
     * The serial number this device is known by at the activation portal: the Settings.Secure
     * ANDROID_ID. Returns "unknown" (Build.UNKNOWN) when the id is not available; callers treat
     * that value as a device without a serial number.
     */
    public static String getUniqueIdentifier(Context context) {
        // Stays null when there is no context, so that case also ends in Build.UNKNOWN.
        String id = null;
        if (context != null) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (RuntimeException e) {
                // A failing content resolver lookup, for example a SecurityException, is logged
                // and treated like a missing id rather than thrown to the caller.
                e.printStackTrace();
            }
        }
        // A null or empty id both become Build.UNKNOWN. sendSubscriptionPayload tests for that
        // value and skips reporting.
        return TextUtils.isEmpty(id) ? Build.UNKNOWN : id;
    }

    /**
     * Hardware and OS description sent with activation and subscription requests, as a JSON text.
     */
    public static String getDeviceDetails() {
        JSONObject details = new JSONObject();
        try {
            // nonNull keeps every key present. JSONObject.put with a null value removes the
            // mapping instead of storing it, so a null Build field would otherwise make the key
            // vanish.
            details.put("manufacturer", nonNull(Build.MANUFACTURER));
            details.put("brand", nonNull(Build.BRAND));
            details.put("model", nonNull(Build.MODEL));
            details.put("device", nonNull(Build.DEVICE));
            details.put("product", nonNull(Build.PRODUCT));
            details.put("osVersion", nonNull(Build.VERSION.RELEASE));
            details.put("sdkInt", Build.VERSION.SDK_INT);
            details.put("locale", Locale.getDefault().toString());
            details.put("timeZoneId", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, and neither occurs here, so
            // the object is always complete.
            e.printStackTrace();
        }
        return details.toString();
    }

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isInternetConnected(Context context) {
        // A null context or a missing connectivity service both report offline, so callers can
        // skip network work without their own checks.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Uses the deprecated NetworkInfo API. The result is null when no network is active, which
        // counts as not connected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // ---------------------------------------------------------------------------------------
    // Activation attributes
    // ---------------------------------------------------------------------------------------

    /**
     * Stores the activation portal's traffic-controller attributes in the preferences, in the
     * forms their readers compare against:
     * <ul>
     * <li>"trialStatus" = TrialStatus name, "devicePhase" = DevicePhase.getKey(),
     * "ValidatedSource" = ActivationSource name, "SubscriptionType" = subscription title;</li>
     * <li>"trialEndDate" as dd MMM yyyy, "trialDays" = totalTrialDays, "trialDaysUsed";</li>
     * <li>"SubscriptionEndDate" (millis) and "TextSubscriptionEndDate" when the server sends a
     * positive end date (a missing or zero date leaves the stored one, as the other writers do);</li>
     * <li>the trial flags that follow from the trial status: AVAILABLE marks the trial as
     * activated, EXPIRED marks it expired (with "trialPeriodExpiredDate" = statusLastUpdated), a
     * purchase state clears both.</li>
     * </ul>
     * A value the server leaves out removes the stored one, so the preferences never hold more
     * than the server said. Nothing here grants a paid state on its own.
     */
    public static void setDeviceActivationParameters(Context context, TrafficControllerAttributes attributes, SharedPreferences prefs) {
        // Without attributes nothing is written, so a failed portal call leaves every stored value
        // as it was.
        if (attributes == null) {
            return;
        }
        // Callers may pass their own preferences; otherwise the default ones are used. Without
        // either, nothing can be written.
        if (prefs == null) {
            if (context == null) {
                return;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // All writes below go into one editor and take effect together in the single apply at the
        // end.
        SharedPreferences.Editor editor = prefs.edit();

        TrialStatus trialStatus = attributes.getTrialStatus();
        // Enum values are stored by name, and putOrRemove removes the key when the value is null
        // or empty.
        putOrRemove(editor, "trialStatus", trialStatus == null ? null : trialStatus.name());
        putOrRemove(editor, "devicePhase", attributes.getDevicePhase() == null ? null : attributes.getDevicePhase().getKey());
        putOrRemove(editor, "ValidatedSource", attributes.getActivationSource() == null ? null : attributes.getActivationSource().name());
        putOrRemove(editor, "SubscriptionType", attributes.getSubscriptionType() == null ? null : attributes.getSubscriptionType().getSubscriptionTitle());
        // The server's date is normalised to dd MMM yyyy first; a null or empty date removes
        // "trialEndDate".
        putOrRemove(editor, "trialEndDate", toDisplayDate(attributes.getTrialEndDate()));
        putOrRemove(editor, "trialDays", attributes.getTotalTrialDays());
        putOrRemove(editor, "trialDaysUsed", attributes.getTrialDaysUsed());

        // A null or non-positive end date leaves both stored subscription keys untouched instead
        // of removing them.
        Long subscriptionEndDate = attributes.getSubscriptionEndDate();
        if (subscriptionEndDate != null && subscriptionEndDate > 0) {
            editor.putLong("SubscriptionEndDate", subscriptionEndDate);
            editor.putString("TextSubscriptionEndDate",
                    new SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.getDefault()).format(new Date(subscriptionEndDate)));
        }

        // A null status leaves all three trial flags as they were.
        if (trialStatus != null) {
            switch (trialStatus) {
                case AVAILABLE:
                    editor.putBoolean("isTrialPeriodActivated", true);
                    editor.remove("isTrialPeriodExpired");
                    editor.remove("trialPeriodExpiredDate");
                    break;
                case EXPIRED:
                    editor.remove("isTrialPeriodActivated");
                    editor.putBoolean("isTrialPeriodExpired", true);
                    if (attributes.getStatusLastUpdated() != null) {
                        editor.putLong("trialPeriodExpiredDate", attributes.getStatusLastUpdated());
                    }
                    break;
                case PURCHASED:
                case RAZORPAY:
                case SPECIAL_CODE:
                    editor.remove("isTrialPeriodActivated");
                    editor.remove("isTrialPeriodExpired");
                    editor.remove("trialPeriodExpiredDate");
                    break;
                // Any other TrialStatus value changes no trial flag; only the string fields above
                // are rewritten.
                default:
                    break;
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * The subscription end date to report: the stored "SubscriptionEndDate" millis, else the stored
     * "TextSubscriptionEndDate" text (dd MMM yyyy, or the caller's format), else {@code now}.
     *
     * @throws ParseException when only a text date is stored and it matches neither format
     */
    public static Date getSubscriptionExpireDate(SharedPreferences prefs, Date now, DateFormat formatter) throws ParseException {
        // Millis win over text. Any positive stored value is returned directly, even one that lies
        // in the past.
        long endMillis = prefs.getLong("SubscriptionEndDate", 0L);
        if (endMillis > 0) {
            return new Date(endMillis);
        }
        // An empty text, like a missing key, falls through to returning now.
        String text = prefs.getString("TextSubscriptionEndDate", "");
        if (!TextUtils.isEmpty(text)) {
            try {
                // The display pattern is tried first because it is the form
                // setDeviceActivationParameters writes.
                return new SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.getDefault()).parse(text);
            } catch (ParseException e) {
                // The caller's formatter is a second chance only. Its ParseException leaves this
                // method and is not caught here.
                return formatter.parse(text);
            }
        }
        // With neither key stored, the subscription appears to end now, so callers comparing
        // against now see it as ending immediately.
        return now;
    }

    /**
     * True when the subscription that ends at {@code endMillis} is over. An unknown end date (0 or
     * less) counts as expired.
     */
    public static boolean isSubscriptionExpired(long endMillis) {
        // Example: 0 is expired whatever the clock says, and a positive value one second in the
        // past is also expired.
        return endMillis <= 0 || endMillis < System.currentTimeMillis();
    }

    /**
     * Reports the active Play subscription payload to the activation portal (updateSubscription),
     * as the upgrade screen does after a purchase. Without a payload there is nothing to report. A
     * failed report stores "updateFailed" and "subscriptionJSON" so that MainActivity resends it;
     * a successful one clears them.
     */
    public static void updatePayloadInfoToDatabase(Context context) {
        if (context == null) {
            return;
        }
        // Uses the application context so the billing binding and the later network call do not
        // hold on to an activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The IAB callback reads the active subscriptions once the billing service is bound. A
        // read that throws ends the report silently, with no resend flag stored.
        Runnable bindBilling = () -> new IAB(iab -> {
            List<?> details;
            try {
                details = iab.getActiveSubscriptionDetails();
            } catch (Exception e) {
                // RemoteException from the billing service, or a runtime failure while reading.
                e.printStackTrace();
                return;
            }
            // Only the first active subscription is reported, as on the upgrade screen.
            if (details == null || details.isEmpty() || details.get(0) == null) {
                return;
            }
            // The element's toString is the payload. sendSubscriptionPayload parses it as JSON and
            // sends it verbatim as subscriptionID.
            final String subscriptionJSON = details.get(0).toString();
            // Building and sending the request runs on a new thread, away from the billing
            // callback's thread.
            new Thread(() -> sendSubscriptionPayload(appContext, subscriptionJSON)).start();
        }, appContext).bind();
        // bind is always called on the main looper: directly when already on it, otherwise posted
        // to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindBilling.run();
        } else {
            new Handler(Looper.getMainLooper()).post(bindBilling);
        }
    }

    private static void sendSubscriptionPayload(Context context, String subscriptionJSON) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String serialNumber = getUniqueIdentifier(context);
        // Without a usable device id the portal cannot be told anything. Nothing is sent and no
        // resend flag is stored.
        if (TextUtils.isEmpty(serialNumber) || Build.UNKNOWN.equalsIgnoreCase(serialNumber)) {
            return;
        }
        JSONObject payload;
        try {
            payload = new JSONObject(subscriptionJSON);
        } catch (JSONException e) {
            e.printStackTrace();
            // A payload that is not JSON still gets reported, with an empty object supplying the
            // defaults below.
            payload = new JSONObject();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("deviceDetails", getDeviceDetails());
        params.put("serialNumber", serialNumber);
        params.put("timeZoneId", TimeZone.getDefault().getID());
        params.put("subscriptionID", subscriptionJSON);
        // Each field falls back to a fixed value when the payload lacks it. With an empty payload:
        // isActive 0, version "1", expiryTime "0", autoUpdating 0, autoRenewing 0.
        params.put("isActive", "1".equals(payload.optString("isActive")) ? 1 : 0);
        params.put("version", TextUtils.isEmpty(payload.optString("version")) ? "1" : payload.optString("version"));
        // The payload's "expiryData" value is sent under the name "expiryTime".
        params.put("expiryTime", TextUtils.isEmpty(payload.optString("expiryData")) ? "0" : payload.optString("expiryData"));
        params.put("autoUpdating", "true".equalsIgnoreCase(payload.optString("autoUpdating")) ? 1 : 0);
        params.put("autoRenewing", "true".equalsIgnoreCase(payload.optString("autoRenewing")) ? 1 : 0);
        params.put("trackerDefinitionVersion", getTrackerDefinitionVersion(prefs));

        // The params map becomes the JSON body. deviceDetails is sent as a JSON string nested
        // inside it, not as an object.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, UPDATE_SUBSCRIPTION_URL, new JSONObject(params),
                response -> {
                    JSONObject meta = response == null ? null : response.optJSONObject("meta");
                    // Only a reply whose meta.result equals SUCCESS, ignoring case, clears the
                    // resend state. A reply without meta counts as a failure.
                    if (meta != null && "SUCCESS".equalsIgnoreCase(meta.optString("result"))) {
                        prefs.edit().remove("updateFailed").remove("subscriptionJSON").apply();
                    } else {
                        saveSubscriptionPayloadToResend(prefs, subscriptionJSON);
                    }
                },
                error -> saveSubscriptionPayloadToResend(prefs, subscriptionJSON)) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // 15 second timeout with zero retries. A failed attempt is not repeated here; it is resent
        // only through the flags saved in the preferences.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        // A new request queue is created on every call.
        Volley.newRequestQueue(context).add(request);
    }

    private static void saveSubscriptionPayloadToResend(SharedPreferences prefs, String subscriptionJSON) {
        // Overwrites any earlier pending payload, so only the latest failed one is kept for
        // resending.
        prefs.edit().putBoolean("updateFailed", true).putString("subscriptionJSON", subscriptionJSON).apply();
    }

    // ---------------------------------------------------------------------------------------
    // Background jobs
    // ---------------------------------------------------------------------------------------

    /**
     * Queues a one-time FirewallWorker run for the given command.
     */
    public static void runJobOnWorker(FirewallWorkerCommand command, Context context) {
        if (command == null || context == null) {
            return;
        }
        // The command's string form is both the worker input and the tag, so callers can find or
        // cancel these runs by command.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FirewallWorker.class)
                .setInputData(new Data.Builder().putString(WORKER_COMMAND_KEY, command.toString()).build())
                .addTag(command.toString())
                .build();
        // Each call enqueues a separate request, so calling twice with the same command queues two
        // runs.
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Queues a one-time FirewallPeriodicWorker run for the given background sync command.
     */
    public static void runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync command, Context context) {
        if (command == null || context == null) {
            return;
        }
        // Same shape as runJobOnWorker, but runs FirewallPeriodicWorker with a
        // FirewallBackgroundSync command.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FirewallPeriodicWorker.class)
                .setInputData(new Data.Builder().putString(WORKER_COMMAND_KEY, command.toString()).build())
                .addTag(command.toString())
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Arms the next daily housekeeping: an alarm at the coming local midnight that broadcasts
     * com.quavitec.privacy.HOUSE_HOLDING to RMHouseHoldingReceiver. Scheduling again replaces the
     * pending alarm.
     */
    public static void scheduleHouseHoldingService(Context context) {
        if (context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, RMHouseHoldingReceiver.class);
        intent.setAction(ACTION_HOUSE_HOLDING);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its extras instead of
        // creating a new one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PendingIntent.FLAG_IMMUTABLE exists only from API 23, so older devices use the plain
            // flags.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code, component and action together identify this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, HOUSE_HOLDING_REQUEST_CODE, intent, flags);

        // Moves one day ahead, then zeroes the time of day. At 22:15 the next run is the coming
        // 00:00; at exactly 00:00:00.000 it is the following midnight, 24 hours later.
        Calendar nextRun = Calendar.getInstance();
        nextRun.add(Calendar.DAY_OF_YEAR, 1);
        nextRun.set(Calendar.HOUR_OF_DAY, 0);
        nextRun.set(Calendar.MINUTE, 0);
        nextRun.set(Calendar.SECOND, 0);
        nextRun.set(Calendar.MILLISECOND, 0);
        // A single one-shot alarm that wakes the device. Another call to this method must arm the
        // next day.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextRun.getTimeInMillis(), pendingIntent);
    }

    // ---------------------------------------------------------------------------------------
    // Statistics
    // ---------------------------------------------------------------------------------------

    /**
     * Puts today's counters into {@code stats}: "trackersCount" (distinct blocked trackers) and
     * "attacksCount" (blocked attempts), as decimal strings.
     */
    public static void fetchStats(Map<String, String> stats, Context context) {
        // readDashboardCounts always returns two entries, trackers then attacks, with zeros when
        // nothing is available.
        int[] counts = readDashboardCounts(context);
        if (stats != null) {
            stats.put("trackersCount", String.valueOf(counts[0]));
            stats.put("attacksCount", String.valueOf(counts[1]));
        }
    }

    /**
     * Writes the finished day's tracker and attack counts to the access history before the
     * housekeeping clears the access table. After a reboot the day is the one of the last access
     * record ({@code summaryForDate}); the midnight run summarises the previous day.
     */
    public static void InitiateUpdateAccessTableHistoryRecords(Context context, boolean fromOnBootReceiver, long summaryForDate) {
        if (context == null) {
            return;
        }
        long day;
        // The boot date is used only for a boot run with a positive date. Otherwise it is ignored,
        // and the timestamp is this moment minus one day.
        if (fromOnBootReceiver && summaryForDate > 0) {
            day = summaryForDate;
        } else {
            // Only the calendar day matters; the time of day is kept as it is.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            day = yesterday.getTimeInMillis();
        }
        // The counts are read now from the live dashboard counter, so this must run before the
        // counter's table is cleared or the day would record zeros.
        int[] counts = readDashboardCounts(context);
        DatabaseHelper.getInstance(context).insertAccessTableHistory(counts[0], counts[1], day);
    }

    /**
     * Returns {trackers, attacks}. Callers depend on that index order.
     */
    private static int[] readDashboardCounts(Context context) {
        int trackers = 0;
        int attacks = 0;
        if (context != null) {
            Map<String, Integer> counter = DatabaseHelper.getInstance(context).getDashboardCounter();
            if (counter != null) {
                Integer t = counter.get("trackers");
                Integer a = counter.get("attacks");
                trackers = t == null ? 0 : t;
                attacks = a == null ? 0 : a;
            }
        }
        // Missing keys or a null counter give 0 for that entry, never a null.
        return new int[]{trackers, attacks};
    }

    // ---------------------------------------------------------------------------------------
    // Tracker definitions
    // ---------------------------------------------------------------------------------------

    /**
     * Reshapes a tracker definition file into the JSON that Gson binds to TrackerLibrary:
     * <ul>
     * <li>"category" may be an object mapping a category name to its domain list (the file form)
     * or already an array of {categoryName, categoryDomainList}; the result is always the array;</li>
     * <li>the five host lists are trimmed, lower-cased, stripped of empty entries, and present
     * (empty when the file has none);</li>
     * <li>"subscription.rmSettingVersion" is always present (2.0.4 when the file has none);</li>
     * <li>"message" is never taken from a file; it is only set on the download event.</li>
     * </ul>
     */
    public static String convertTrackerLibJsonToString(JSONObject raw) throws JSONException {
        JSONObject library = new JSONObject();

        JSONObject subscription = new JSONObject();
        JSONObject rawSubscription = raw.optJSONObject("subscription");
        // optString with a null fallback yields null when the subscription object has no version.
        String version = rawSubscription == null ? null : rawSubscription.optString("rmSettingVersion", null);
        // An empty version becomes the default. Any other value is stored trimmed.
        subscription.put("rmSettingVersion", TextUtils.isEmpty(version) ? DEFAULT_TRACKER_DEFINITION_VERSION : version.trim());
        library.put("subscription", subscription);

        // Every list key is written, so Gson always binds a list, empty when the file has none.
        for (String key : TRACKER_LIST_KEYS) {
            library.put(key, normaliseHostList(raw.optJSONArray(key)));
        }

        JSONArray categories = new JSONArray();
        Object rawCategory = raw.opt("category");
        // In the object form each key is a category name and its value is that category's domain
        // list.
        if (rawCategory instanceof JSONObject) {
            JSONObject categoryMap = (JSONObject) rawCategory;
            Iterator<String> names = categoryMap.keys();
            while (names.hasNext()) {
                String name = names.next();
                // A value that is not an array gives a category with an empty domain list, because
                // normaliseHostList accepts null.
                categories.put(category(name, categoryMap.optJSONArray(name)));
            }
        } else if (rawCategory instanceof JSONArray) {
            JSONArray categoryArray = (JSONArray) rawCategory;
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject entry = categoryArray.optJSONObject(i);
                // Both forms produce the same {categoryName, categoryDomainList} entries. Any
                // other "category" value, or none at all, gives an empty array.
                if (entry != null) {
                    categories.put(category(entry.optString("categoryName", ""), entry.optJSONArray("categoryDomainList")));
                }
            }
        }
        library.put("category", categories);
        return library.toString();
    }

    private static JSONObject category(String name, JSONArray domains) throws JSONException {
        JSONObject category = new JSONObject();
        // A null name is stored as an empty string, so the field is always present.
        category.put("categoryName", name == null ? "" : name);
        category.put("categoryDomainList", normaliseHostList(domains));
        return category;
    }

    private static JSONArray normaliseHostList(JSONArray hosts) {
        JSONArray result = new JSONArray();
        // A missing list becomes an empty array rather than null.
        if (hosts == null) {
            return result;
        }
        for (int i = 0; i < hosts.length(); i++) {
            // optString returns "" for a missing index and the text "null" for a JSON null. Both
            // are dropped by the next check.
            String host = hosts.optString(i, "").trim().toLowerCase(Locale.ROOT);
            // Example: ["  Foo.Bar ", "", null] becomes ["foo.bar"]. Locale.ROOT keeps
            // lower-casing independent of the device language.
            if (!host.isEmpty() && !"null".equals(host)) {
                result.put(host);
            }
        }
        return result;
    }

    private static String getTrackerDefinitionVersion(SharedPreferences prefs) {
        // The version of the loaded library takes precedence over the stored one.
        UltimatePrivacyApplication application = UltimatePrivacyApplication.getInstance();
        TrackerLibrary library = application == null ? null : application.getTrackerLibrary();
        if (library != null && library.subscription != null && !TextUtils.isEmpty(library.subscription.rmSettingVersion)) {
            return library.subscription.rmSettingVersion;
        }
        // With no loaded library version, the stored "TrackerDefinitionVersion" is used, else the
        // default.
        return prefs.getString("TrackerDefinitionVersion", DEFAULT_TRACKER_DEFINITION_VERSION);
    }

    // ---------------------------------------------------------------------------------------
    // Firewall state
    // ---------------------------------------------------------------------------------------

    /**
     * MAX mode preconditions: the firewall is on, all internet is blocked and all system apps are
     * marked as non-system. Missing flags count as false.
     */
    public static boolean isMaxConditionsEnabled(Context context, SharedPreferences prefs) {
        if (prefs == null) {
            if (context == null) {
                return false;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // All three flags must be set. A missing key reads as false, which ends the check.
        return prefs.getBoolean("blockerEnabled", false)
                && prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false)
                && prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
    }

    /**
     * Risk level 0 (super safe) to 4 (highest) of an app, scored from the permissions it requests:
     * one point per dangerous permission and three per permission that gives control over other
     * apps or the device (overlay, accessibility, device admin, ...).
     * 0 points → 0, 1–3 → 1, 4–7 → 2, 8–11 → 3, 12 or more → 4.
     */
    public static int calculateRiskLevelForApp(Context context, PackageInfo packageInfo) {
        if (context == null || packageInfo == null) {
            return 0;
        }
        PackageManager pm = context.getPackageManager();
        String[] permissions = packageInfo.requestedPermissions;
        // A PackageInfo fetched without GET_PERMISSIONS has no requested permissions, so it is
        // fetched again by package name.
        if (permissions == null && packageInfo.packageName != null) {
            try {
                PackageInfo withPermissions = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_PERMISSIONS);
                permissions = withPermissions.requestedPermissions;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                permissions = null;
            }
        }
        // An app that requests nothing, or one no longer installed, scores 0.
        if (permissions == null) {
            return 0;
        }
        int score = 0;
        for (String permission : permissions) {
            if (permission == null) {
                continue;
            }
            // A high-risk permission counts 3 and is not also counted as dangerous. Example:
            // overlay plus two dangerous permissions gives 3 + 1 + 1 = 5, which is level 2.
            if (isHighRiskPermission(permission)) {
                score += 3;
            } else if (isDangerousPermission(pm, permission)) {
                score += 1;
            }
        }
        // Bands: 0 gives 0, 1–3 give 1, 4–7 give 2, 8–11 give 3, and anything higher gives 4.
        if (score == 0) {
            return 0;
        } else if (score <= 3) {
            return 1;
        } else if (score <= 7) {
            return 2;
        } else if (score <= 11) {
            return 3;
        }
        return 4;
    }

    private static boolean isHighRiskPermission(String permission) {
        for (String highRisk : HIGH_RISK_PERMISSIONS) {
            if (highRisk.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static boolean isDangerousPermission(PackageManager pm, String permission) {
        // The cache is shared across threads; the map is concurrent so parallel risk scoring can
        // fill it.
        Integer level = PERMISSION_PROTECTION_CACHE.get(permission);
        if (level == null) {
            try {
                // The lookup runs at most about once per permission name. Two threads may both
                // look it up, and the later put stores the same value.
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                level = info.protectionLevel;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                // Unknown permissions are cached as -1 too, so a failed lookup is not repeated for
                // every app.
                level = -1;
            }
            // Entries are never removed, so the map grows with each distinct permission name it
            // meets.
            PERMISSION_PROTECTION_CACHE.put(permission, level);
        }
        // Only the base protection bits are compared, so flag bits such as development or appop on
        // a dangerous permission do not hide it.
        return level >= 0 && (level & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
    }

    // ---------------------------------------------------------------------------------------
    // UI helpers
    // ---------------------------------------------------------------------------------------

    /**
     * Sets the app's regular font (rubik_regular) on the menu item title.
     */
    public static void applyFontToMenuItem(Context context, MenuItem menuItem) {
        if (context == null || menuItem == null || menuItem.getTitle() == null) {
            return;
        }
        // getFont can throw for a missing resource or return null when the font cannot be loaded.
        // Both cases leave the title unchanged.
        Typeface typeface;
        try {
            typeface = ResourcesCompat.getFont(context, R.font.rubik_regular);
        } catch (Resources.NotFoundException e) {
            typeface = null;
        }
        if (typeface == null) {
            return;
        }
        // Wraps the current title, so any spans it already has are kept and the font span is added
        // over them.
        SpannableString title = new SpannableString(menuItem.getTitle());
        // Inclusive on both ends so text inserted at either edge also gets the font.
        title.setSpan(new TypefaceSpanCompat(typeface), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(title);
    }

    /**
     * Redraws a drawable as a 24dp square bitmap, the size of a menu icon. Never returns null.
     */
    public static Drawable scaleDrawable(Context context, Drawable drawable) {
        Resources resources = context.getResources();
        // 24dp in pixels for this display, for example 72 at density 3.0. The minimum of 1 keeps
        // createBitmap from getting a zero size.
        int size = Math.max(1, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.getDisplayMetrics())));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            Canvas canvas = new Canvas(bitmap);
            // The caller's drawable may be shared, so its bounds are saved and restored after
            // drawing.
            android.graphics.Rect oldBounds = drawable.copyBounds();
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            // Without the restore, the caller's drawable would stay at the icon size wherever else
            // it is shown.
            drawable.setBounds(oldBounds);
        }
        // A null drawable still yields a transparent bitmap of the same size, so the result is
        // never null.
        BitmapDrawable scaled = new BitmapDrawable(resources, bitmap);
        scaled.setBounds(0, 0, size, size);
        return scaled;
    }

    /**
     * Opens the user's e-mail app with a message to support: the given subject, and the device
     * serial, app version and device details below the user's text.
     */
    public static void sendSupportEmail(Activity activity, String subject) {
        if (activity == null) {
            return;
        }
        // The recipient comes from a string resource.
        String address = activity.getString(R.string.rmhelper_support_email_address);
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            versionName = "";
        }
        // The body starts with blank lines, leaving room above the diagnostic block for the user's
        // own text.
        String body = "\n\n" + activity.getString(R.string.rmhelper_support_email_body_header)
                + "\nSerial: " + getUniqueIdentifier(activity)
                + "\nApp version: " + nonNull(versionName)
                + "\nDevice: " + getDeviceDetails();

        // ACTION_SENDTO with a mailto: URI limits the handlers to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Without any mail app the chooser cannot start, and a toast is shown instead of a crash.
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.rmhelper_support_email_chooser_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.rmhelper_no_email_app), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user to turn on App Sentry (Sentinel); the caller has checked that its permissions
     * are granted. "Turn on" stores sentinelEnabled=true and starts the service. From the home
     * drawer ({@code fromMaxModeRequest} false) it then opens the App Sentry screen; from the
     * system-apps MAX mode request the message explains that MAX mode needs App Sentry.
     */
    public static void showDialogToEnableSentinel(Context context, Activity activity, boolean fromMaxModeRequest) {
        // A dialog on a finishing activity would fail to attach, so the call does nothing then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The application context is captured for the button action, so saving the flag and
        // starting the service do not depend on the activity's lifetime.
        final Context appContext = context != null ? context.getApplicationContext() : activity.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rmhelper_enable_sentinel_title);
        builder.setMessage(fromMaxModeRequest ? R.string.message_enable_sentinel : R.string.rmhelper_enable_sentinel_message);
        builder.setCancelable(true);
        // The flag is written first, then the service is started.
        builder.setPositiveButton(R.string.rmhelper_enable_sentinel_positive, (dialog, which) -> {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("sentinelEnabled", true).apply();
            SentinelService.initSentinelService(appContext);
            dialog.dismiss();
            // The activity may have started finishing while the dialog was open, so it is checked
            // again before navigating.
            if (!fromMaxModeRequest && !activity.isFinishing()) {
                activity.startActivity(new Intent(activity, AppSentryTerrainActivity.class));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        // Cancel, or touching outside the dialog, only closes it and changes nothing.
        builder.create().show();
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------------------------

    private static String nonNull(String value) {
        // Used where a null must become text, for example in JSON fields and the mail body.
        return value == null ? "" : value;
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        // An empty string is treated like null and removes the key, so no empty values are stored.
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, Long value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value);
        }
    }

    /**
     * The server's trial end date as dd MMM yyyy. Text already in that form, or in a form that
     * cannot be recognised, is kept as it is; ISO dates (yyyy-MM-dd[ HH:mm:ss]) and epoch millis
     * are converted.
     */
    private static String toDisplayDate(String serverDate) {
        // Returns null for no date, which makes putOrRemove remove "trialEndDate".
        if (TextUtils.isEmpty(serverDate)) {
            return null;
        }
        String text = serverDate.trim();
        SimpleDateFormat display = new SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.getDefault());
        // Strict parsing stops impossible dates such as day 32 from being rolled over into a valid
        // date.
        display.setLenient(false);
        try {
            // Text that already parses in the display form is returned unchanged rather than
            // reformatted.
            display.parse(text);
            return text;
        } catch (ParseException ignored) {
            // try the other forms
        }
        // Ten or more digits are read as epoch millis. A value too long for a long fails to parse
        // and is kept as text.
        if (text.matches("\\d{10,}")) {
            try {
                return display.format(new Date(Long.parseLong(text)));
            } catch (NumberFormatException ignored) {
                // The overflow case from the check above; the raw text is stored.
                return text;
            }
        }
        // DateFormat.parse reads from the start of the text and ignores what follows, so a time
        // or zone suffix does not matter.
        String[] isoPatterns = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        // Tried from most to least specific. A bare date only matches the last pattern, and text
        // with a 'T' and a time matches the first.
        for (String pattern : isoPatterns) {
            SimpleDateFormat iso = new SimpleDateFormat(pattern, Locale.ROOT);
            iso.setLenient(false);
            try {
                return display.format(iso.parse(text));
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        // Unrecognised text is stored as received instead of being dropped.
        return text;
    }

    /**
     * Applies a Typeface to a span of text (TypefaceSpan(Typeface) exists only from API 28).
     */
    private static final class TypefaceSpanCompat extends MetricAffectingSpan {
        /**
         * The typeface is set by the constructor, and the span is created only with a non-null
         * one.
         */
        private final Typeface typeface;

        TypefaceSpanCompat(Typeface typeface) {
            this.typeface = typeface;
        }

        /**
         * Applied at draw time so the text is drawn in the typeface.
         */
        @Override
        public void updateDrawState(@NonNull TextPaint paint) {
            apply(paint);
        }

        /**
         * Applied at measure time as well, so widths are measured with the same font the text is
         * drawn in.
         */
        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            apply(paint);
        }

        /**
         * Keeps the look of a style the previous typeface had but the new one lacks, by faking it
         * on the paint.
         */
        private void apply(Paint paint) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();
            // Style bits present before but missing now. Example: old bold italic (3) with a
            // regular new font (0) gives 3, so both fake bold and skew are applied.
            int fake = oldStyle & ~typeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                // A negative skew slants the glyphs to the right, imitating italic.
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(typeface);
        }
    }
}
