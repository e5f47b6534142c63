package androidx.core.app;

import android.content.Intent;
import android.util.Log;

/**
 * The app's JobIntentService base. It lives in androidx.core.app because it overrides the
 * package-private {@link JobIntentService#dequeueWork()} to work around Android issue 63622293: on
 * API 26 and later, fetching the next work item (JobParameters.dequeueWork) or completing it
 * (JobParameters.completeWork) can throw SecurityException or IllegalArgumentException once the
 * system has already stopped the job, which would crash the app. Here a failed fetch ends the queue
 * and a failed completion is logged. Subclasses implement onHandleWork as usual and are enqueued
 * with {@link JobIntentService#enqueueWork}.
 */
public abstract class MyJobIntentService extends JobIntentService {
    private static final String TAG = "MyJobIntentService";

    @Override
    GenericWorkItem dequeueWork() {
        final GenericWorkItem workItem;
        try {
            workItem = super.dequeueWork();
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Could not dequeue work of " + getClass().getSimpleName(), e);
            return null;
        }
        if (workItem == null) {
            return null;
        }
        return new GenericWorkItem() {
            @Override
            public Intent getIntent() {
                return workItem.getIntent();
            }

            @Override
            public void complete() {
                try {
                    workItem.complete();
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.w(TAG, "Could not complete work of " + MyJobIntentService.this.getClass().getSimpleName(), e);
                }
            }
        };
    }
}
