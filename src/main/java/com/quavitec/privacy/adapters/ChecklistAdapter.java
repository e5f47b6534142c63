/*
 * Binds a list of checklist items to rows that each have a title, a description and an action
 * button, and decides per item what that button opens. On each bind the button's listener is first
 * cleared and the button is made visible. Then a single branch picks the target: Data Saver
 * settings by SDK level, privacy or sync settings, no button at all, or a web link. Before
 * starting an activity, each click handler checks that the intent resolves and shows a toast if it
 * does not. updateCursor swaps the whole list and rebinds every row.
 */
package com.quavitec.privacy.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;
import com.quavitec.privacy.enums.checklist.ChecklistItemIntentType;
import com.quavitec.privacy.models.checklist.ChecklistItem;

import java.util.List;

public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.MyViewHolder> {

    public Context context;

    /**
     * Read by position in onBindViewHolder, and replaced wholesale by updateCursor.
     */
    public List<ChecklistItem> items;

    public ChecklistAdapter(Context context, List<ChecklistItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Notifying a full data change makes every visible row rebind, with no per-item change
     * animation.
     */
    public void updateCursor(List<ChecklistItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(final @NonNull ChecklistAdapter.MyViewHolder holder, int i) {

        // The bound index is used, since the holder's adapter position can be -1 while adapter
        // updates are pending.
        final ChecklistItem item = items.get(i);

        holder.textTitle.setText(item.getTitle());
        holder.textDescription.setText(item.getDescription());
        // Clearing the listener stops a recycled holder from keeping an old click action when the
        // current item matches no branch. For example, a Data Saver item with min SDK 28 on API 26
        // keeps a visible button that does nothing.
        holder.buttonIntent.setOnClickListener(null);
        holder.buttonIntent.setVisibility(View.VISIBLE);


        // Data Saver items are matched by exact title before the intent type is checked, so they
        // take this path whatever their intent type is.
        if ("Enable Data Saver".equals(item.getTitle())){

            // Min SDK 28 uses the data usage settings action, which exists from API 28. Min SDK 24
            // uses an explicit component built from the item's names, and only on API 24 to 27. On
            // API 30, only the item with min SDK 28 gets a listener.
            if (item.getMinSdkVersion() == 28) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if ("ACTION_DATA_USAGE_SETTINGS".equals(item.getClassReference())) {
                        holder.buttonIntent.setOnClickListener(view -> {
                            Intent intent = new Intent(android.provider.Settings.ACTION_DATA_USAGE_SETTINGS);
                            // resolveActivity returns null when no activity handles the intent. In
                            // that case startActivity would throw ActivityNotFoundException, so a
                            // toast is shown instead.
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            } else {
                                Toast.makeText(context, context.getText(R.string.the_intended_action_unavailable), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } else if (item.getMinSdkVersion() == 24) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    holder.buttonIntent.setOnClickListener(view -> {
                        Intent intent = new Intent();
                        // The component comes from item data, so it resolves only where that
                        // package provides that class.
                        intent.setComponent(new ComponentName(item.getPackageName(), item.getClassName()));
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, context.getText(R.string.the_intended_action_unavailable), Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }

        } else if (ChecklistItemIntentType.ACTION.equals(item.getItemIntentType())) {


            // ACTION items are matched by class reference. Any other reference leaves the button
            // visible but without a listener.
            if ("ACTION_PRIVACY_SETTINGS".equals(item.getClassReference())) {
                holder.buttonIntent.setOnClickListener(view -> {
                    Intent intent = new Intent();
                    // This names a fixed activity inside the system settings app. The resolve
                    // check handles devices where that activity does not exist.
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$PrivacySettingsActivity"));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, context.getText(R.string.the_intended_action_unavailable), Toast.LENGTH_LONG).show();
                    }
                });
            } else if ("ACTION_SYNC_SETTINGS".equals(item.getClassReference())) {
                holder.buttonIntent.setOnClickListener(view -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, context.getText(R.string.the_intended_action_unavailable), Toast.LENGTH_LONG).show();
                    }
                });
            }


        } else if (ChecklistItemIntentType.NONE.equals(item.getItemIntentType())) {

            // Items with no intent hide their button. Visibility and listener are reset before
            // the branches, so a recycled holder does not keep its previous state.
            holder.buttonIntent.setVisibility(View.GONE);

        }else {

            // The remaining types are switched on at click time, and only LINK does anything. A
            // click for any other type does nothing.
            holder.buttonIntent.setOnClickListener(view -> {
                switch (item.getItemIntentType()) {
                    case LINK: {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // ACTION_VIEW with the parsed link resolves to whichever app handles the
                        // URI's scheme, such as a browser for http links.
                        browserIntent.setData(Uri.parse(item.getLink()));
                        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(browserIntent);
                        } else {
                            Toast.makeText(context, context.getText(R.string.the_intended_action_unavailable), Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
            });
        }

    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
        // applies the layout params from the row layout.
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.checklist_item_row, parent, false);


        return new MyViewHolder(view);
    }

    /**
     * Looks up the row's views once when the holder is created, so that later binds only set
     * values on them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView textTitle, textDescription;

        public final Button buttonIntent;

        public MyViewHolder(View view) {
            super(view);

            textTitle = view.findViewById(R.id.textTitle);

            textDescription = view.findViewById(R.id.textDescription);

            buttonIntent = view.findViewById(R.id.buttonIntent);

        }
    }

}
