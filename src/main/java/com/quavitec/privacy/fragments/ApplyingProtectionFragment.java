/*
 * Onboarding screen that lists nine protection names and ticks them off one by one. Each bound row
 * starts with a hidden animated image that appears after position × 250 ms and switches to a check
 * drawable 100 ms later. When the last row switches, the dimmed proceed button is made opaque with
 * black text. The click listener is active from the start, and the alpha change only alters the
 * button's look. Pressing it calls onBackPressed and then finish on the hosting activity.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ApplyingProtectionFragment extends OnBoardingFragment {

    public TextView mApplyingProtectionTitleView;
    public RecyclerView mProtectionsTypeRV;
    public List<String> mApplyingProtectionsList;
    public Button mProceedBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_applying_protection, container, false);
        mApplyingProtectionTitleView = rootView.findViewById(R.id.text_applyingProtectionTitle);
        mProtectionsTypeRV = rootView.findViewById(R.id.recyclerView_protectionsList);
        mProceedBtn = rootView.findViewById(R.id.button_proceed);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireContext throws if the fragment is not attached.
        Context context = requireContext();

        // Custom font for fragment title
        @SuppressWarnings("ResourceAsColor")
        Typeface face = ResourcesCompat.getFont(context, R.font.rubik_medium);
        // Apply custom font to the title text views
        mApplyingProtectionTitleView.setTypeface(face);

        // Build list of protection types
        mApplyingProtectionsList = new ArrayList<>();
        // Order here is display order; the last entry is the one whose tick restores the proceed
        // button.
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_site_trackers_protection));
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_social_media_protection));
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_email_protection));
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_data_brokers_protection));
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_collabration_tracker_protection));
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_audio_video_tracker_protection));
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_site_analytics_protection));
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_adult_site_tracker_protection));
        mApplyingProtectionsList.add(context.getResources().getString(R.string.applying_fake_malicious_trackers_protection));

        // The adapter is an inner class and reads mApplyingProtectionsList from the fragment, so
        // the list must be filled before the adapter is set.
        final ApplyingProtectionAdapter applyingProAdapter = new ApplyingProtectionAdapter(context);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // The item count never changes after setup.
        mProtectionsTypeRV.setHasFixedSize(true);
        mProtectionsTypeRV.setLayoutManager( layoutManager );
        mProtectionsTypeRV.setAdapter( applyingProAdapter );

        mProtectionsTypeRV.setVisibility(View.VISIBLE);

        mProceedBtn.setOnClickListener(v -> {
            // Proceed with the re-scanning view
            reScanningCompleted();
        });

        // Starts at 20% opacity; onBindViewHolder raises it to 1 after the last row's check
        // appears.
        mProceedBtn.setAlpha(0.2f);

    }

    /**
     * Function to leave the activity once the protection has been applied
     */
    private void reScanningCompleted() {
        // Calls onBackPressed before finish.
        if (activity != null) {
            activity.onBackPressed();
            activity.finish();
        }
    }

    // Class providing the link between the adapter and views that are displayed by it,
    // also caches the child views for gaining more performance
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shows one protection name from the list.
         */
        public final TextView mProtectionTextView;
        /**
         * Hidden on bind, made visible after a delay, then swapped to the check drawable.
         */
        public final GifImageView mApplyingProtectionImage;

        public ViewHolder(View view) {
            super( view );

            mProtectionTextView = view.findViewById( R.id.text_applyingProtection );
            mApplyingProtectionImage = view.findViewById( R.id.image_applyingProtection );
        }
    }

    // Simple adapter class helping to display the protection list in recyclerview
    public class ApplyingProtectionAdapter extends RecyclerView.Adapter<ViewHolder> {

        public final Context mContext;

        /**
         * The context is used for fonts and inflation.
         */
        public ApplyingProtectionAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getItemCount() {
            // Always the nine entries built in onViewCreated.
            return mApplyingProtectionsList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Custom font for displaying any added list text.
            @SuppressWarnings("ResourceAsColor")
            Typeface face = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
            // Each bind loads the font through ResourcesCompat.getFont.
            holder.mProtectionTextView.setTypeface(face);
            holder.mProtectionTextView.setText(mApplyingProtectionsList.get(position));

            // Reset on every bind, so a recycled or rebound holder replays its reveal from hidden.
            holder.mApplyingProtectionImage.setVisibility(View.INVISIBLE);

            // The delay grows with the position: index 0 at 0 ms, index 4 at 1000 ms, the last
            // (index 8) at 2000 ms, then the check comes 100 ms later. The delay starts at bind
            // time, so a row that is never bound never gets its check.
            new Handler().postDelayed(() -> {

                // Show the applying protection image
                holder.mApplyingProtectionImage.setVisibility(View.VISIBLE);

                // After 0.1sec change the image to checked
                new Handler().postDelayed(() -> {

                    // After detachment getContext is null and both the check and the button change
                    // are skipped.
                    if (getContext() != null) {
                        // Mark this protection as applied
                        holder.mApplyingProtectionImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_liveview_url_allowed, null));

                        // If this is the last item in the list set protection finished
                        if (position == mApplyingProtectionsList.size() - 1) {
                            // Enable the proceed button
                            mProceedBtn.setCompoundDrawableTintMode(PorterDuff.Mode.DARKEN);
                            // Fragment resources are used here, not the adapter's context.
                            mProceedBtn.setTextColor(ApplyingProtectionFragment.this.getResources().getColor(R.color.black, null));
                            mProceedBtn.setAlpha(1);
                        }
                    }

                },100);


            }, position * 250);

        }

        @Override
        public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflated with the adapter's context rather than parent.getContext(), and not
            // attached to the parent.
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_applying_protection, parent, false);
            return new ViewHolder(view);

        }
    }
}
