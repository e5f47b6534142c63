/*
 * Shows a fixed-order list of feature cards, each with a title, an optional description and an
 * icon chosen by row position. The title and description lists are parallel and matched by index,
 * and the row count comes from the titles alone.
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

import java.util.List;

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.FeaturesVH> {

    public final Context context;
    /**
     * Parallel to featuresTitlesList: entry i describes title i.
     */
    public final List<String> featuresTitlesList;
    public final List<String> featuresDescriptionsList;

    public FeaturesAdapter(Context context,
                           List<String> featureTitles,
                           List<String> featuresDescriptionsList) {
        this.context = context;
        this.featuresTitlesList = featureTitles;
        this.featuresDescriptionsList = featuresDescriptionsList;
    }

    @Override
    public int getItemCount() {
        // Only titles set the count, so a non-empty description list needs an entry at every title
        // position or get throws.
        return featuresTitlesList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FeaturesVH holder, int position) {
        // Binding does nothing when there are no titles; both fonts are resolved on each bind
        // rather than cached.
        if (featuresTitlesList != null
                && featuresTitlesList.size() > 0
        ) {
            Typeface rubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
            Typeface rubikLight = ResourcesCompat.getFont(context, R.font.rubik_light);

            //Set Feature Title
            holder.featureTitleTextView.setText(
                    featuresTitlesList.get(position)
            );
            holder.featureTitleTextView.setTypeface(rubikRegular);

            //Set Feature Description
            if(featuresDescriptionsList != null
                    && featuresDescriptionsList.size() > 0) {
                holder.featureDescriptionTextView.setText(
                        featuresDescriptionsList.get(position)
                );
                holder.featureDescriptionTextView.setTypeface(rubikLight);
            }

            // The icon depends on position, not title, so reordering the titles would pair them
            // with different icons. Positions 0 to 5 each get their own drawable, and position 6
            // or higher falls back to the default.
            switch (position){
                case 0:
                    //Set Image Resource
                    holder.featureImageView.setImageResource(
                            R.drawable.ic_tracking_protection
                    );
                    break;
                case 1:
                    holder.featureImageView.setImageResource(
                            R.drawable.ic_block_internet
                    );
                    break;
                case 2:
                    holder.featureImageView.setImageResource(
                            R.drawable.ic_sentinel_protection
                    );
                    break;
                case 3:
                    holder.featureImageView.setImageResource(
                            R.drawable.ic_custom_url_filters
                    );
                    break;
                case 4:
                    holder.featureImageView.setImageResource(
                            R.drawable.ic_spiderweb_geoipcharts
                    );
                    break;
                case 5:
                    holder.featureImageView.setImageResource(
                            R.drawable.ic_monitor_system_apps
                    );
                    break;
                default:
                    holder.featureImageView.setImageResource(
                            R.drawable.sentinel_protection
                    );
                    break;
            }
        }
    }

    @NonNull
    @Override
    public FeaturesVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feature,
                parent, false);
        return new FeaturesVH(itemView);
    }

    /**
     * Holds the three views found once at creation, so binding does no lookups.
     */
    public class FeaturesVH extends RecyclerView.ViewHolder {

        public ImageView featureImageView;
        public TextView featureTitleTextView;
        public TextView featureDescriptionTextView;

        public FeaturesVH(View view) {
            super(view);
            this.featureImageView = view.findViewById(R.id.featureImageView);
            this.featureTitleTextView = view.findViewById(R.id.featureTitleTextView);
            this.featureDescriptionTextView = view.findViewById(R.id.featureDescriptionTextView);
        }
    }
}
