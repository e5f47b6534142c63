/*
 * Checks whether the sentinel's required permissions are granted and estimates the foreground app
 * by scanning the Linux process table. getSentinelPermissionsState combines three independent
 * checks into one array, with accessibility state read from the secure settings.
 * determineForegroundApp walks /proc and uses read to load each process's cgroup, cmdline and OOM
 * files. It drops background, system UI and system-uid processes, then keeps the candidate with
 * the lowest oom_score. Only constants are shared; there is no mutable state.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.appsentry;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class AppSentrySystemHelper {

    public static final String TAG = AppSentrySystemHelper.class.getSimpleName();

    /**
     * AID_APP is subtracted from a uid to get an app-relative id, and AID_USER is the per-user uid
     * span that is stripped off repeatedly.
     */
    public static final int AID_APP = 10000;
    public static final int AID_USER = 100000;

    /**
     * Callers read the result by position: index 0 is accessibility, 1 is overlay permission, and
     * 2 is the usage-stats foreground check.
     */
    public static boolean[] getSentinelPermissionsState(Context context) {
        return new boolean[]{
                isAccessibilitySettingsOn(context),
                Settings.canDrawOverlays(context),
                SentinelHelper.isCheckForegroundUsingUsageStatsEnabled(context)
        };
    }

    /**
     * Returns true if our accessibility service is enabled in settings.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        // Has the "package/fully.qualified.Class" form that the enabled-services setting uses for
        // each entry.
        final String service = mContext.getPackageName() + "/" + SentinelService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting counts as disabled, so the method returns false.
            accessibilityEnabled = 0;
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The service list is read only when the global accessibility switch is 1; a service
        // listed while the switch is off still yields false.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                // Entries are colon-separated and compared case-insensitively, so
                // "pkg/a.B:pkg/c.D" is checked as two services.
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Joins lines with '\n' and adds no trailing newline, so a file holding "12\n" comes back as
     * "12".
     */
    public static String read(String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        text.append(br.readLine());
        while ((line = br.readLine()) != null) {
            text.append('\n');
            text.append(line);
        }
        br.close();
        return text.toString();
    }

    public String determineForegroundApp() {

        // From Android Q onward, no scan is done and the result is always the empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }

        File[] files = new File("/proc").listFiles();
        String foregroundAPP = "";
        int lowestOomScore = Integer.MAX_VALUE;

        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }

            int pid;
            try {
                // Non-numeric /proc entries such as "self" fail to parse and are skipped.
                pid = Integer.parseInt(file.getName().replaceAll("\\s+", ""));
            } catch (NumberFormatException e) {
                continue;
            }

            try {
                String cgroup = read(String.format(Locale.getDefault(), "/proc/%d/cgroup", pid));
                String[] lines = cgroup.split("\n");
                if (lines.length != 2) {
                    continue;
                }
                String cpuLine = lines[0];
                String memoryLine = lines[1];

                // Keeps only processes whose memory cgroup path ends in their own pid, which ties
                // the group to this process.
                if (!memoryLine.endsWith(Integer.toString(pid)))
                    continue;

                // A cpu group ending in bg_non_interactive marks a background process, which is
                // skipped.
                if (cpuLine.endsWith("bg_non_interactive"))
                    continue;

                String cmdline = read(String.format(Locale.getDefault(), "/proc/%d/cmdline", pid));
                if (cmdline.contains("com.android.systemui"))
                    continue;

                // Takes the second path segment of the third colon field:
                // "4:memory:/uid_10057/pid_1234" gives "uid_10057", which becomes 10057.
                int uid = Integer.parseInt(memoryLine.split(":")[2].split("/")[1].replace("uid_", "").replaceAll("\\s+", ""));
                // Uids 1000–1038 are skipped. Otherwise 10000 is subtracted, then 100000 until the
                // value is at most 100000: 1010057 gives 1000057, which reduces to 57. Values that
                // go negative, such as uid 0, are skipped.
                if (uid >= 1000 && uid <= 1038) {
                    continue;
                } else {
                    uid -= AID_APP;
                    while (uid > AID_USER) {
                        uid -= AID_USER;
                    }
                    if (uid < 0) {
                        continue;
                    }
                }

                File oom_score_adj_file = new File(String.format(Locale.getDefault(), "/proc/%d/oom_score_adj", pid));
                // If oom_score_adj cannot be read, this filter is skipped; when it can be read,
                // any non-zero value excludes the process.
                if (oom_score_adj_file.canRead()) {
                    int oomAdj = Integer.parseInt(read(oom_score_adj_file.getAbsolutePath()).replaceAll("\\s+", ""));
                    if (oomAdj != 0) {
                        continue;
                    }
                }

                // The lowest oom_score wins; on a tie, the process seen first is kept.
                int oomscore = Integer.parseInt(read(String.format(Locale.getDefault(), "/proc/%d/oom_score", pid)).replaceAll("\\s+", ""));
                if (oomscore < lowestOomScore) {
                    lowestOomScore = oomscore;
                    foregroundAPP = cmdline;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // cmdline arguments are NUL-separated, so removing everything outside printable ASCII
        // turns "com.x\0" into "com.x".
        return foregroundAPP.replaceAll("[^\\x20-\\x7e]", "");
    }
}
