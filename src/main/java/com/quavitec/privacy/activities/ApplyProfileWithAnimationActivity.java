/*
 * Runs a three-screen flow, adding only the first fragment itself. The profile job starts only
 * when the results fragment starts, so that fragment is already listening when the job reports.
 * The command label from the intent is checked, with a fallback. A saved-state flag limits the job
 * to one enqueue per launch, even when the activity is recreated or the results fragment restarts.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.AppProfileResultsFragment;
import com.quavitec.privacy.fragments.ApplyingAppProfilesAnimationFragment;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

/**
 * Applies an app profile while showing the onboarding-style screens in R.id.frame_container:
 * the app scan animation, then the profile results, then the protection list. The fragments move
 * on by themselves; this activity only adds the first one and queues the profile job named by the
 * "command" extra (an AppProfileWorkerCommand label).
 */
public class ApplyProfileWithAnimationActivity extends AppCompatActivity {

    public static final String TAG = "ApplyProfile.Anim";
    public static final String EXTRA_COMMAND = "command";
    /**
     * Bundle key that carries profileJobQueued across recreation.
     */
    public static final String STATE_PROFILE_JOB_QUEUED = "profileJobQueued";

    /**
     * Label of the AppProfileWorkerCommand to run.
     */
    public String command;
    /**
     * The job is queued once per launch, also across a recreation of the activity.
     */
    public boolean profileJobQueued = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be applied before the views are inflated.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_profile_with_animation);

        command = getIntent().getStringExtra(EXTRA_COMMAND);
        // A missing or unknown label would leave the results screen waiting forever, so it falls
        // back to applyProfile, which only reports the results of the current profile.
        if (command == null || AppProfileWorkerCommand.findByLabel(command) == null) {
            command = AppProfileWorkerCommand.applyProfile.toString();
        }
        if (savedInstanceState != null) {
            // Restores the flag, so a recreated activity whose results fragment starts again does
            // not queue a second job.
            profileJobQueued = savedInstanceState.getBoolean(STATE_PROFILE_JOB_QUEUED, false);
        }

        // The results screen listens for the job's progress and its "applyingProfileResultsReady"
        // event only while it is started, and that event is not sticky. The job is therefore
        // queued once the results screen has started, not while the scan animation still runs.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Fires on every start of any fragment in this manager, including a start after
            // returning from the background; queueProfileJob ignores the repeats. The false passed
            // at registration limits the callback to this manager's fragments, not their child
            // fragments.
            @Override
            public void onFragmentStarted(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof AppProfileResultsFragment) {
                    queueProfileJob();
                }
            }
        }, false);

        // After a recreation the fragment manager restores the current screen itself.
        if (savedInstanceState == null) {
            // Committed without addToBackStack, so the first screen is not on the back stack.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, new ApplyingAppProfilesAnimationFragment())
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a rotation would reset the flag and the restarted results fragment would
        // queue another job.
        outState.putBoolean(STATE_PROFILE_JOB_QUEUED, profileJobQueued);
    }

    /**
     * Back leaves the whole flow, as the last screen does when it is done. Popping back to an
     * earlier screen would replay it without a new job to report results.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Queues the AppProfileJobIntentService work for the requested command, at most once.
     */
    public void queueProfileJob() {
        // Repeat calls, from fragment restarts, return here.
        if (profileJobQueued) {
            return;
        }
        // The flag is set before enqueueWork runs and is never cleared, so a failed enqueue is not
        // retried during this launch.
        profileJobQueued = true;
        Intent applyProfileIntent = new Intent(getApplicationContext(), AppProfileJobIntentService.class);
        // Passed on under the same "command" key the activity was started with. After onCreate's
        // fallback it is always a known label.
        applyProfileIntent.putExtra(EXTRA_COMMAND, command);
        AppProfileJobIntentService.enqueueWork(getApplicationContext(), applyProfileIntent);
    }
}
