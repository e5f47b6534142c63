/*
 * Shows an about screen. onCreate applies the saved theme before inflating the layout, sets fonts
 * on the text views, and puts a white custom title with an up arrow in the toolbar. onStart makes
 * web addresses in the description clickable and fills in the installed version name from the
 * package manager. Up navigation finishes the activity.
 */
package com.quavitec.privacy.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.BuildConfig;
import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

public class AboutAppActivity extends AppCompatActivity {

    /**
     * Kept as fields because onStart fills them after onCreate has looked them up.
     */
    public TextView mAppVersionText;
    public TextView mAboutRedmorphText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate and setContentView so the theme is in effect when the
        // layout's views are inflated.
        PreferenceUtils.applyAppTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        // StrictMode logging is turned on only for a build type named developer; with BUILD_TYPE
        // release it is skipped.
        if (StringUtils.equalsIgnoreCase(BuildConfig.BUILD_TYPE, "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }

        mAppVersionText = findViewById(R.id.text_appVersion);
        mAboutRedmorphText = findViewById(R.id.text_aboutRedmorph);

        TextView appTitleText = findViewById(R.id.text_appTitle);
        TextView firewallText = findViewById(R.id.text_firewall);
        TextView realTimeMonitoringText = findViewById(R.id.text_realTimeMonitoring);
        TextView antiTrackingText = findViewById(R.id.text_antiTracking);
        TextView sypderwebAwarenessText = findViewById(R.id.text_spyderwebAwareness);

        Typeface rubikLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        Typeface rubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        mAppVersionText.setTypeface(rubikLight);
        firewallText.setTypeface(rubikLight);
        realTimeMonitoringText.setTypeface(rubikLight);
        antiTrackingText.setTypeface(rubikLight);
        sypderwebAwarenessText.setTypeface(rubikLight);
        mAboutRedmorphText.setTypeface(rubikRegular);
        appTitleText.setTypeface(rubikRegular);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // A plain TextView replaces the default title so it can use the Rubik font and white
        // colour.
        TextView customTitle = new TextView(getApplicationContext());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        customTitle.setLayoutParams(layoutParams);
        customTitle.setText(getResources().getString(R.string.title_activity_about_app));
        customTitle.setTextSize(18);
        customTitle.setTextColor(Color.parseColor("#FFFFFF"));
        customTitle.setTypeface(rubikRegular);

        setSupportActionBar(toolbar);
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, which is
        // why the up arrow is enabled again afterwards.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(customTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onStart() {
        // Runs on every start, scanning the description text for web addresses and turning them
        // into clickable links.
        Linkify.addLinks(mAboutRedmorphText, Linkify.WEB_URLS);

        PackageInfo packageInfo = null;

        try {
            // Flag 0 requests only the basic package info, which already includes versionName.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // packageInfo stays null only if this app's own package was not found; the version text
        // then keeps its layout value.
        if (packageInfo != null) {
            String appVersion = packageInfo.versionName;
            mAppVersionText.setText("Version " + appVersion);
        }

        super.onStart();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing closes this screen and returns to whichever activity started it, before the
        // default up handling runs.
        this.finish();
        return super.onSupportNavigateUp();
    }

}
