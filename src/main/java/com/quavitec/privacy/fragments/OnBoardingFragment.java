/*
 * Keeps the host activity in a field while attached, but only when the host is
 * ApplyProfileWithAnimationActivity or SecureAndProtectOnBoardingActivity; any other host leaves
 * it null.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.activities.SecureAndProtectOnBoardingActivity;

public class OnBoardingFragment extends Fragment {

    public FragmentActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof ApplyProfileWithAnimationActivity) {
            activity = (ApplyProfileWithAnimationActivity) context;
        } else if (context instanceof SecureAndProtectOnBoardingActivity) {
            activity = (SecureAndProtectOnBoardingActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach, so the fragment holds no reference to an activity it has left.
        activity = null;
    }
}
