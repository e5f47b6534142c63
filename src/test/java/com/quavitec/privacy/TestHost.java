/*
 * Shadows JobSchedulerImpl so that each enqueued JobIntentService work item is also kept in a
 * static FIFO. runQueuedJobs drains that FIFO on the calling thread by building each service and
 * calling its onHandleWork. Nothing runs until a test or StartRunner drains the queue, so the
 * order is always enqueue first, then drain. FreshProcess empties the queue and nulls process-wide
 * singletons before each test's application is set up. initWorkManager rebuilds WorkManager with a
 * synchronous executor, and await polls the main looper until a condition holds.
 */
package com.quavitec.privacy;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;

import com.j256.ormlite.dao.DaoManager;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests, registered for every test in robolectric.properties: Android's
 * JobScheduler runs the work that JobIntentServices queue (Robolectric only records it), and
 * WorkManager runs its workers; each test starts as a fresh process (FreshProcess, a Robolectric plug-in).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class TestHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Each entry holds the service ComponentName at index 0 and the work Intent at index 1. The
     * list is static, so it outlives a test until reset clears it, and every access locks it.
     */
    private static final List<Object[]> queuedWork = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queuedWork) {
            queuedWork.add(new Object[] {job.getService(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    /**
     * Before each test's application starts, as after a process restart: no queued work, and the
     * process-wide singletons (EventBus, the database helpers) are made anew.
     */
    public static class FreshProcess implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            try {
                reset();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void reset() throws Exception {
        synchronized (queuedWork) {
            queuedWork.clear();
        }
        clearStatic(EventBus.class, "defaultInstance");
        for (Class<?> helper : new Class<?>[] {DatabaseHelper.class, DataSaverDatabaseHelper.class,
                ChecklistDatabaseHelper.class, AppProfileDatabaseHelper.class, AppSentryDatabaseHelper.class}) {
            // A helper built for an earlier test's application is not reused. A renamed field
            // fails here with NoSuchFieldException, which FreshProcess wraps in an
            // IllegalStateException.
            clearStatic(helper, "instance");
        }
        // DAOs cached by ORMLite belong to the old helpers' connections, so the cache is dropped
        // along with the helpers.
        DaoManager.clearCache();
        Rule.clearCache(null);
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the queued JobIntentService work, as the system would, until none is left; returns how many ran. */
    public static int runQueuedJobs() throws Exception {
        int ran = 0;
        while (true) {
            Object[] next;
            synchronized (queuedWork) {
                if (queuedWork.isEmpty()) {
                    return ran;
                }
                // The entry is taken under the lock but run outside it, so onHandleWork can
                // enqueue more work, which this same loop then picks up.
                next = queuedWork.remove(0);
            }
            Class<?> serviceClass = Class.forName(((ComponentName) next[0]).getClassName());
            @SuppressWarnings("unchecked")
            Object service = Robolectric.buildService((Class<android.app.Service>) serviceClass).create().get();
            Method onHandleWork = null;
            // onHandleWork may be declared on a superclass, so the search walks up the hierarchy
            // until it finds the method or runs past Object.
            for (Class<?> c = serviceClass; onHandleWork == null && c != null; c = c.getSuperclass()) {
                try {
                    onHandleWork = c.getDeclaredMethod("onHandleWork", Intent.class);
                } catch (NoSuchMethodException ignored) {
                }
            }
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, (Intent) next[1]);
            ran++;
        }
    }

    /** Starts WorkManager afresh for this test's application, as its manifest provider would on a device. */
    public static void initWorkManager(Context context) throws Exception {
        // WorkManager.initialize throws when an instance already exists, and these statics survive
        // from an earlier test, so both are cleared first.
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        // SynchronousExecutor runs WorkManager's tasks on the thread that submits them instead of
        // on a background pool.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Lets the main looper and the background tasks run until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing the simulated clock by 100 ms and sleeping 30 ms of
        // real time so background threads can progress. That gives about 20 simulated seconds and
        // 6 real seconds before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // A last idle runs anything background threads posted during the final sleep, and then the
        // condition gets one more check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
