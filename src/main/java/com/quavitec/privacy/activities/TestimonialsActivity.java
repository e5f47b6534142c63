/*
 * Shows the testimonials screen. Proceed opens PromiseActivity, finishes this activity so Back
 * does not return to it, and plays a slide-left transition.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

public class TestimonialsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the layout uses it.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testimonials);

        Button mProceedButton = findViewById(R.id.testimonial_button_proceed);
        mProceedButton.setOnClickListener(v -> {
            Intent mPromiseActivityIntent = new Intent(this, PromiseActivity.class);
            startActivity(mPromiseActivityIntent);
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });
    }
}
