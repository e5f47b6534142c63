/*
 * Builds the home help screen from a layout and a few resource strings. The saved theme is applied
 * before the superclass creates the window, then a white custom title view is installed in the
 * toolbar-backed action bar together with an up arrow. On Android 10 (Q) and later the mobile-data
 * title and paragraph are swapped for other strings, while the toggle-stats description is always
 * filled in. Pressing up finishes the activity.
 */
package com.quavitec.privacy.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

public class HomeHelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the window and every inflated view
        // pick it up.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_help_parent_layout);
        // When this condition holds, StrictMode watches for every detectable thread and VM policy
        // violation and only logs them; it does not crash the app.
        if(StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        Typeface rubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The title view is created in code and styled to match the toolbar: 18sp text, white,
        // using the bundled regular font loaded above.
        TextView tv = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        tv.setLayoutParams(lp);
        tv.setText(getResources().getString(R.string.option_menu_help_home));
        tv.setTextSize(18);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setTypeface(rubikRegular);
        setSupportActionBar(toolbar);

        //getting the actionbar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            // setDisplayOptions replaces all display flags, so DISPLAY_SHOW_CUSTOM alone hides the
            // default title text; the home-as-up flag has to be turned on afterwards, as the next
            // calls do.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);
            actionBar.setDisplayHomeAsUpEnabled(true);


        }
        // Both version checks use the same condition, and the looked-up IDs must exist in
        // home_help_parent_layout, or setText is called on null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextView mobileDataTitle = findViewById(R.id.dataStatsTitle);
            mobileDataTitle.setText(R.string.mobile_data_usage1_q);

        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextView mobileDataDescription = findViewById(R.id.dataStatsParagraph1);
            mobileDataDescription.setText(R.string.mobile_data_help_text_q_and_above);
        }
        TextView toggleStatsDesc = findViewById(R.id.toggleStatsDesc);
        // getText keeps any styling spans in the string resource, where getString would strip
        // them.
        toggleStatsDesc.setText(getText(R.string.toggle_stats_help_text));

    }
    @Override
    public boolean onSupportNavigateUp() {
        // finish() runs first so the screen closes whatever the superclass up navigation then
        // does; its return value is passed through unchanged.
        super.finish();
        return super.onSupportNavigateUp();
    }
}
