/*
 * Binds graph filters to the shared filter row. Each row shows the filter's name and asks the
 * package manager for an icon only when the package name differs from that name. A tap passes the
 * bound filter to the listener, and a null filter list shows no rows.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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
import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;

import java.util.List;

/**
 * Graph filter list "by app": one row per filter, showing its application name and, for a real
 * installed package, the app icon. The preset filters (all apps, top 5, recent 5) carry the label
 * as package name and show no icon. A tap hands the filter to the listener.
 */
public class RMAppBasedGraphFilterAdapter extends RecyclerView.Adapter<RMAppBasedGraphFilterAdapter.GraphFilterVH> {

    public final Context mContext;
    public final List<RMAppBasedGraphFilter> mGraphFilters;
    public final OnGraphViewItemClickListener mListener;
    public final Typeface mRubikRegular;

    public RMAppBasedGraphFilterAdapter(Context context, List<RMAppBasedGraphFilter> graphFilters,
                                        OnGraphViewItemClickListener listener) {
        this.mContext = context;
        this.mGraphFilters = graphFilters;
        this.mListener = listener;
        this.mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @NonNull
    @Override
    public GraphFilterVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_graph_filter_row, parent, false);
        return new GraphFilterVH(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GraphFilterVH holder, int position) {
        // Final, so the click lambda below captures this row's filter at bind time.
        final RMAppBasedGraphFilter filter = mGraphFilters.get(position);
        holder.filterNameTextView.setTypeface(mRubikRegular);
        holder.filterNameTextView.setText(filter.applicationName);

        Drawable appIcon = null;
        // Presets use the label as package name; only real packages get an icon.
        if (filter.packageName != null && !TextUtils.equals(filter.packageName, filter.applicationName)) {
            try {
                appIcon = mContext.getPackageManager().getApplicationIcon(filter.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                appIcon = null;
            }
        }
        if (appIcon != null) {
            holder.appIconImageView.setImageDrawable(appIcon);
            holder.appIconImageView.setVisibility(View.VISIBLE);
        } else {
            // The drawable is cleared, not just hidden, so a recycled holder does not keep the
            // previous row's icon.
            holder.appIconImageView.setImageDrawable(null);
            holder.appIconImageView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            // With a null listener, the row tap does nothing.
            if (mListener != null) {
                mListener.onItemClick(filter);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGraphFilters == null ? 0 : mGraphFilters.size();
    }

    /**
     * Inner, so every holder keeps a reference to its adapter; it only caches the two views of the
     * row layout.
     */
    public class GraphFilterVH extends RecyclerView.ViewHolder {

        public final ImageView appIconImageView;
        public final TextView filterNameTextView;

        public GraphFilterVH(View view) {
            super(view);
            this.appIconImageView = view.findViewById(R.id.image_graphFilterAppIcon);
            this.filterNameTextView = view.findViewById(R.id.text_graphFilterName);
        }
    }
}
