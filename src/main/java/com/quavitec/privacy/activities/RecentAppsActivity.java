/*
 * Shows RecentAppsFragment under a toolbar with a white custom title and an up arrow. Back, up and
 * the toolbar's navigation icon all lead to onBackPressed. That method opens HomeScreenActivity
 * and finishes this activity with no animation, rather than popping the fragment back stack.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.RecentAppsFragment;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

public class RecentAppsActivity extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_apps_parent_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        tv.setLayoutParams(lp);
        tv.setText(getResources().getString(R.string.green_light_apps_title));
        tv.setTextSize(18);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        Typeface rubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        tv.setTypeface(rubikRegular);
        setSupportActionBar(toolbar);
        //getting the actionbar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            // Showing only the custom view hides the default title; the up arrow is turned on
            // again right after.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        // Sends taps on the toolbar's navigation icon straight to onBackPressed, so the arrow goes
        // to the home screen.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        goToNextFragment();
    }
    @Override
    public void onBackPressed(){
        Intent i = new Intent(RecentAppsActivity.this, HomeScreenActivity.class);
        startActivity(i);
        finish();
        // Passing 0 for both animations turns off the enter and exit transitions.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed has already started the home screen and finished this activity; the
        // superclass result is only passed through.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
    /**
     * Called on every onCreate, so after a recreation a new fragment replaces the one the
     * FragmentManager restored.
     */
    private void goToNextFragment(){
        RecentAppsFragment recentAppsFragment = new RecentAppsFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.recent_apps_frameLayout, recentAppsFragment);
        // The transaction is recorded on the back stack, but the overridden onBackPressed never
        // pops it.
        ft.addToBackStack(null);
        ft.commit();

    }

}
