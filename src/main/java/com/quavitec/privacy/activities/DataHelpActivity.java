/*
 * Shows a static help page for the data tab. onCreate applies the theme, then builds a white 18sp
 * title TextView in the Rubik regular font and installs it as the toolbar's custom view with an up
 * button. It then loads the third help paragraph's text from resources.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

public class DataHelpActivity extends AppCompatActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		PreferenceUtils.applyAppTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_help_parent_layout);
		if (StringUtils.equalsIgnoreCase("release", "developer"))
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());

		//Toolbar configuration
		Context context = getApplicationContext();
		Typeface mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);

		Toolbar mToolbar = findViewById(R.id.toolbar);
		// A hand-built title view is used so the toolbar title can carry the Rubik font.
		TextView mTitle = new TextView(getApplicationContext());
		mTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		mTitle.setText(getResources().getString(R.string.option_menu_help_data));
		mTitle.setTextSize(18f);
		mTitle.setTextColor(Color.parseColor("#FFFFFF"));
		mTitle.setTypeface(mRubikRegular);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null)
		{
			// setDisplayOptions replaces the whole option mask, which shows the custom view and
			// drops the default title. Home-as-up is enabled afterwards because doing it earlier
			// would be cleared by this call.
			getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(mTitle);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Help paragraph configuration
		TextView paragraph3 = findViewById(R.id.dataTabParagraph3);
		// getText keeps any styling spans defined in the string resource, which getString would
		// drop.
		paragraph3.setText(getText(R.string.data_tab_help_para_3));
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return super.onSupportNavigateUp();
	}
}
