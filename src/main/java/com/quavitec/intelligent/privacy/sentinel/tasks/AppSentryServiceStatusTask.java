/*
 * AsyncTask that checks three settings off the main thread: whether the accessibility service is
 * on, whether overlay drawing is allowed, and whether usage-stats foreground detection is enabled.
 * It then hands the three flags to an IServiceStatusProcessor in onPostExecute, which runs on the
 * main thread.
 */
package com.quavitec.intelligent.privacy.sentinel.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;

import java.util.concurrent.atomic.AtomicReference;

public class AppSentryServiceStatusTask extends AsyncTask<Void, Void, Boolean[]> {
    public final AtomicReference<Context> context;
    public IServiceStatusProcessor listener;

    public AppSentryServiceStatusTask(Context context, IServiceStatusProcessor listener) {
        super();
        this.context = new AtomicReference<Context>();
        this.context.set(context);
        this.listener = listener;
    }

    @Override
    public Boolean[] doInBackground(Void... params) {
        // Array order is the contract with onPostExecute: index 0 is accessibility, 1 is the
        // overlay permission and 2 is usage stats.
        return new Boolean[]{Boolean.valueOf(AppSentrySystemHelper.isAccessibilitySettingsOn(this.context.get())), Boolean.valueOf(Settings.canDrawOverlays(this.context.get())), Boolean.valueOf(SentinelHelper.isCheckForegroundUsingUsageStatsEnabled(this.context.get()))};
    }

    @Override
    public void onPostExecute(Boolean[] results) {
        super.onPostExecute(results);
        // The unboxing relies on all three entries being non-null, which holds because
        // doInBackground fills each slot with Boolean.valueOf.
        this.listener.processResult(results[0].booleanValue(), results[1].booleanValue(), results[2].booleanValue());
    }
}
