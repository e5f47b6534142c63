/*
 * Reads Android usage statistics to find the foreground app and a short list of recently used
 * apps, resolves package labels, and wraps WorkManager, AlarmManager and view-icon calls. Both
 * lookups first test usage access with isCheckForegroundUsingUsageStatsEnabled, then query daily
 * stats for the last minute and drop this app's own package. getForegroundAppFromUsageStats
 * prefers the head of getRecentApps on Android 10 and later. Otherwise it picks the latest-used
 * package itself and falls back to getRecentApps. Every method is static and the class holds no
 * fields.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.resource;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.models.profile.RecentAppUsageStats;
import com.quavitec.intelligent.privacy.sentinel.receivers.SentinelHouseHoldingReceiver;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelWorker;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SentinelHelper {
  /**
   * Returns the literal "System" when the context is null or the package is not installed.
   * getRecentApps filters on that literal, so an app whose real label is "System" is filtered out
   * too.
   */
  public static String getAppName(String packageName, Context context) {
    if (context == null) {
      return "System";
    }

    ApplicationInfo applicationInfo = null;
    try {
      applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return String.valueOf(
        applicationInfo != null
            ? context.getPackageManager().getApplicationLabel(applicationInfo)
            : "System");
  }

  public static String getForegroundAppFromUsageStats(Context context) {
    // On Android 10 and later the head of getRecentApps wins; only an empty result falls through
    // to the query below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      List<RecentAppUsageStats> appUsageStats = getRecentApps(context);
      if (appUsageStats != null && appUsageStats.size() > 0) {
        return appUsageStats.get(0).getPackageName();
      }
    }

    boolean hasUsageStatsPermission = isCheckForegroundUsingUsageStatsEnabled(context);
    String foregroundPackage = null;
    if (hasUsageStatsPermission) {
      UsageStatsManager usm = (UsageStatsManager) context.getSystemService("usagestats");
      if (usm == null) return null;
      long time = System.currentTimeMillis();
      // Interval 0 is INTERVAL_DAILY; the range is the last 60,000 ms (1000 * 60) up to now.
      List<UsageStats> appList = usm.queryUsageStats(0, time - 1000 * 60, time);
      if (appList != null && appList.size() > 0) {
        // Keyed by last-used time, so lastKey is the most recent entry; entries sharing a
        // timestamp collapse, and the later one in appList wins.
        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
        for (UsageStats usageStats : appList) {
          // ignore self app
          if (usageStats.getPackageName().equals(context.getPackageName())) {
            continue;
          }
          mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
        }
        if (!mySortedMap.isEmpty()) {
          UsageStats u = mySortedMap.get(mySortedMap.lastKey());
          if (u != null) {
            foregroundPackage = u.getPackageName();
          }
        }
      }
    }
    // Reached when access is missing, the query found nothing, or it found only this app. Without
    // access getRecentApps is empty too, so null is returned.
    if (foregroundPackage == null) {
      List<RecentAppUsageStats> appUsageStats = getRecentApps(context);
      if (appUsageStats != null && appUsageStats.size() > 0) {
        return appUsageStats.get(0).getPackageName();
      }
    }
    return foregroundPackage;
  }

  /**
   * Collects up to 10 packages from the last minute of daily stats, skipping unresolvable labels
   * and this app. Returns an empty list without usage access and null if the service lookup yields
   * nothing.
   */
  public static List<RecentAppUsageStats> getRecentApps(Context context) {
    List<RecentAppUsageStats> recentApp = new ArrayList<>();
    boolean hasUsageStatsPermission = isCheckForegroundUsingUsageStatsEnabled(context);
    if (hasUsageStatsPermission) {
      UsageStatsManager usm = (UsageStatsManager) context.getSystemService("usagestats");
      if (usm == null) return null;
      long time = System.currentTimeMillis();
      List<UsageStats> appList = usm.queryUsageStats(0, time - 1000 * 60, time);
      if (appList != null && appList.size() > 0) {
        for (UsageStats usageStats : appList) {
          String actualAppName = usageStats.getPackageName();
          new StringBuilder("PKG: ").append(usageStats.getPackageName()).append(" system=")
              .append(SentinelUtils.isSystem(actualAppName, context)).toString();
          if (TextUtils.equals(getAppName(usageStats.getPackageName(), context), "System")) {
            continue;
          }
          // ignore self app
          if (usageStats.getPackageName().equals(context.getPackageName())) {
            continue;
          }

          RecentAppUsageStats recentAppUsageStats =
              new RecentAppUsageStats(usageStats.getPackageName(), usageStats.getLastTimeUsed());
          recentApp.add(recentAppUsageStats);
        }
      }
    }
    // Reverse natural ordering of RecentAppUsageStats puts the greatest element first, which the
    // foreground lookup reads as index 0.
    Collections.sort(recentApp, Collections.reverseOrder());
    int size = recentApp.size();
    // Trims in place: with 14 entries, subList(10, 14).clear() drops the last 4.
    if (size > 10) recentApp.subList(10, size).clear();
    return recentApp;
  }

  /**
   * Treats a non-empty result from a daily query spanning epoch 0 to now as proof of usage access,
   * since the platform returns an empty list without that grant. The query runs again on every
   * lookup.
   */
  public static boolean isCheckForegroundUsingUsageStatsEnabled(Context context) {
    UsageStatsManager usm = (UsageStatsManager) context.getSystemService("usagestats");
    if (usm == null) return false;
    long time = System.currentTimeMillis();
    List<UsageStats> appList = usm.queryUsageStats(0, 0, time);
    return appList != null && !appList.isEmpty();
  }

  /**
   * Queues one SentinelWorker run carrying the command's toString() under "commandKey", which the
   * worker must read back with the same key. WorkManager decides when it runs.
   */
  public static void runJobOnWorker(SentinelWorkerCommand workerCommand, Context context) {
    WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder =
        new OneTimeWorkRequest.Builder(SentinelWorker.class);

    Data.Builder dataBuilder = new Data.Builder();
    dataBuilder.putString("commandKey", workerCommand.toString());
    Data inputData = dataBuilder.build();
    builder.setInputData(inputData);

    OneTimeWorkRequest request = builder.build();
    WorkManager.getInstance(context).enqueue(request);
  }

  public static void scheduleSentinelHouseHolding(Context context) {
    Intent mIntent = new Intent(context, SentinelHouseHoldingReceiver.class);
    mIntent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
    // Request code 2508 plus FLAG_UPDATE_CURRENT reuse one PendingIntent, and an alarm set for the
    // same PendingIntent replaces the earlier one, so repeated calls do not stack.
    PendingIntent mPendingIntent =
        PendingIntent.getBroadcast(
            context, 2508, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Targets 23:59:59 today while milliseconds keep their current value. A call made in the day's
    // last second therefore yields a past time, and the alarm fires at once.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    if (alarmManager != null) {
      alarmManager.setExactAndAllowWhileIdle(
          AlarmManager.RTC, calendar.getTimeInMillis(), mPendingIntent);
    }
  }

  /**
   * A null drawable is replaced by the ic_system_def placeholder.
   */
  public static void setImageDrawable(Context context, Drawable drawable, ImageView imageView) {
    if (drawable == null) {
      imageView.setImageDrawable(context.getDrawable(R.drawable.ic_system_def));

    } else {
      imageView.setImageDrawable(drawable);
    }
  }

  /**
   * Sets the icon on the left at its intrinsic size, clears the other three compound drawables,
   * and spaces the icon from the text by leftPadding pixels.
   */
  public static void setImageDrawable(
      Context context, int imageDrawableId, TextView textView, int leftPadding) {
    textView.setCompoundDrawablesWithIntrinsicBounds(
        context.getDrawable(imageDrawableId), null, null, null);
    textView.setCompoundDrawablePadding(leftPadding);
  }
}
