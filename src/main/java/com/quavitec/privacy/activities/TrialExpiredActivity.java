/*
 * Shows the trial-expired screen and sends the user either to the upgrade flow or, through a
 * confirmation dialog, to the free-tier settings. Every path out of the screen also finishes this
 * activity.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

public class TrialExpiredActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the chosen theme is in place when the superclass and
        // the layout set up their views.
        PreferenceUtils.applyAppTheme(TrialExpiredActivity.this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trial_expired);

        Button upgrade = findViewById(R.id.button_upgrade);
        Button continueFree = findViewById(R.id.button_ContinueFree);

        TextView textOr = findViewById(R.id.text_or);
        TextView textPremium = findViewById(R.id.text_premium);
        TextView trialExpired = findViewById(R.id.text_trialExpired);

        // Opens TrialEndedActivity and finishes this screen, so Back from there does not return
        // here.
        upgrade.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), TrialEndedActivity.class));
            finish();
        });

        continueFree.setOnClickListener(v -> {

            // Should not trigger if Activity isn't running
            if (!TrialExpiredActivity.this.isFinishing()) {

                // The dialog has two exits. The positive button opens FreemiumMySettingsActivity
                // and the negative one only closes this screen. Both finish the activity before
                // dismissing the dialog.
                AlertDialog.Builder trialExpiredDialog =  new AlertDialog.Builder(TrialExpiredActivity.this);

                trialExpiredDialog.setTitle(getText(R.string.trial_expired_title));

                // Back or an outside tap closes only the dialog and leaves this screen open.
                trialExpiredDialog.setCancelable(true);

                trialExpiredDialog.setMessage(getText(R.string.trial_expired_desc));

                trialExpiredDialog.setPositiveButton(R.string.nav_Settings, (dialog, id) -> {
                    startActivity(new Intent(getApplicationContext(), FreemiumMySettingsActivity.class));
                    finish();
                    dialog.dismiss();
                });

                trialExpiredDialog.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    finish();
                    dialog.dismiss();
                });

                AlertDialog title = trialExpiredDialog.create();

                title.show();

            }
        });

        // The font is loaded once and set on both buttons and all three labels.
        Typeface rubik = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        upgrade.setTypeface(rubik);
        continueFree.setTypeface(rubik);
        textOr.setTypeface(rubik);
        textPremium.setTypeface(rubik);
        trialExpired.setTypeface(rubik);

    }
}
