package com.quavitec.privacy;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The host's part in tests, registered for every test in robolectric.properties: Android's
 * JobScheduler runs the work that JobIntentServices queue (Robolectric only records it), and
 * WorkManager runs its workers.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class TestHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Object[]> queuedWork = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queuedWork) {
            queuedWork.add(new Object[] {job.getService(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    @Resetter
    public static void reset() {
        synchronized (queuedWork) {
            queuedWork.clear();
        }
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
                next = queuedWork.remove(0);
            }
            Class<?> serviceClass = Class.forName(((ComponentName) next[0]).getClassName());
            @SuppressWarnings("unchecked")
            Object service = Robolectric.buildService((Class<android.app.Service>) serviceClass).create().get();
            Method onHandleWork = null;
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
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Waits until the work with this id has finished, and returns its final state. */
    public static WorkInfo.State awaitWork(Context context, UUID id) throws Exception {
        for (int i = 0; i < 200; i++) {
            WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(id).get();
            if (info != null && info.getState().isFinished()) {
                return info.getState();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("work " + id + " did not finish");
    }
}
