/*
 * Shows a static help page for the security tab. It builds a toolbar whose title is a TextView
 * created in code, adds an Up arrow that closes the screen, and fills one paragraph from a string
 * resource.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class SecurityHelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the layout inflated next uses it.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_help_parent_layout);

        if (StringUtils.equalsIgnoreCase("release", "developer"))
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        Context mContext = getApplicationContext();

        Typeface helveticaTypeface = ResourcesCompat.getFont(mContext, R.font.rubik_regular);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title view is built in code with 18sp white text in the regular Rubik font and then
        // installed as the action bar's custom view.
        TextView toolbarTileView = new TextView(mContext);
        toolbarTileView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        toolbarTileView.setText(getResources().getString(R.string.security_tab_help));
        toolbarTileView.setTextSize(18.0f);
        toolbarTileView.setTextColor(Color.parseColor("#FFFFFF"));
        toolbarTileView.setTypeface(helveticaTypeface);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Setting DISPLAY_SHOW_CUSTOM as the only display option replaces the default title
            // with the custom view. The Up arrow is enabled afterwards, on top of it.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(toolbarTileView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView securityTabParagraph3 = findViewById(R.id.securityTabParagraph3);
        // getText keeps any styling spans defined in the string resource, which getString would
        // drop.
        securityTabParagraph3.setText(getText(R.string.security_tab_help_para_3));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
