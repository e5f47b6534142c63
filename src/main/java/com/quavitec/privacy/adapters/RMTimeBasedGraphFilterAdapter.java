/*
 * Shows duration labels in the shared filter row with its icon hidden. A tap becomes a minute
 * count derived from the row's current position, not from the label text.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;

import java.util.List;

/**
 * Graph filter list "by duration": one text row per duration label. Row n stands for the last
 * n + 1 hours (LiveViewFragment passes "1 hour", "2 hours"); a tap hands that period in minutes to
 * the listener, which passes it on to DatabaseHelper.getAccessOrderedRecordsForTimeInterval.
 */
public class RMTimeBasedGraphFilterAdapter extends RecyclerView.Adapter<RMTimeBasedGraphFilterAdapter.TimeFilterVH> {

    /**
     * Example: the third row, at position 2, yields (2 + 1) × 60 = 180 minutes.
     */
    public static final int MINUTES_PER_ROW = 60;

    public final Context mContext;
    public final List<String> mDurations;
    public final OnGraphViewItemClickListener mListener;
    public final Typeface mRubikRegular;

    public RMTimeBasedGraphFilterAdapter(Context context, List<String> durations, OnGraphViewItemClickListener listener) {
        this.mContext = context;
        this.mDurations = durations;
        this.mListener = listener;
        this.mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @NonNull
    @Override
    public TimeFilterVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_graph_filter_row, parent, false);
        return new TimeFilterVH(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TimeFilterVH holder, int position) {
        holder.durationTextView.setTypeface(mRubikRegular);
        holder.durationTextView.setText(mDurations.get(position));
        // The shared row layout has an app icon slot, which duration rows never use.
        holder.iconImageView.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, so a row moved since binding still reports its own
            // period. NO_POSITION, returned while the row is being removed, sends nothing.
            int adapterPosition = holder.getAdapterPosition();
            if (mListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                // The label text plays no part here: a list whose labels do not run "1 hour", "2
                // hours" would still send 60, 120 and so on.
                mListener.onItemClick((adapterPosition + 1) * MINUTES_PER_ROW);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty filter list.
        return mDurations == null ? 0 : mDurations.size();
    }

    /**
     * Uses the same view ids as the app filter holder, because both inflate item_graph_filter_row.
     */
    public class TimeFilterVH extends RecyclerView.ViewHolder {

        public final ImageView iconImageView;
        public final TextView durationTextView;

        public TimeFilterVH(View view) {
            super(view);
            this.iconImageView = view.findViewById(R.id.image_graphFilterAppIcon);
            this.durationTextView = view.findViewById(R.id.text_graphFilterName);
        }
    }
}
