/*
 * Onboarding step that shows the promises text and a privacy-policy line, then continues to
 * SecureAndProtectOnBoardingActivity and finishes itself. Tapping the policy line opens the policy
 * web page in whatever app handles a view intent.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

public class PromiseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promise);
        Button proceedButton = findViewById(R.id.button_proceed);
        CharSequence promisesText = getText(R.string.text_promises);
        TextView promises = findViewById(R.id.text_promises);
        promises.setText(promisesText);
        TextView privacyPolicy = findViewById(R.id.text_privacyPolicy);
        privacyPolicy.setClickable(true);
        // LinkMovementMethod makes link spans inside the resource text respond to taps; the click
        // listener below also opens the policy page for a tap anywhere on the view.
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence privacyPolicyText = getText(R.string.redmorph_privacy_policy);
        privacyPolicy.setText(privacyPolicyText);
        privacyPolicy.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor.example/privacyPolicy.html"));
            // If no installed app can handle the view intent, the tap does nothing; without this
            // check startActivity would throw ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        });
        proceedButton.setOnClickListener(view -> {
            Intent intent = new Intent(PromiseActivity.this, SecureAndProtectOnBoardingActivity.class);
            startActivity(intent);
            // Finishing here keeps back navigation from returning to this step; the slide
            // transition is applied after the start and finish calls.
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

        });

    }
}
