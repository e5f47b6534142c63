/*
 * Shows the permissions explanation on the verify-device layout. Tapping continue opens
 * SecureAndProtectOnBoardingActivity with a slide-left transition and finishes this screen so that
 * back does not return to it.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

public class PermissionDetailsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_device);
        Button proceedButton = findViewById(R.id.verify_button_continue);
        TextView permissions_meaning = findViewById(R.id.text_permissions_meaning);
        // getText keeps any styling spans in the resource, which plain getString would drop.
        CharSequence permissionsText = getText(R.string.text_permissions);
        permissions_meaning.setText(permissionsText);
        proceedButton.setOnClickListener(view -> {
            Intent intent = new Intent(PermissionDetailsActivity.this, SecureAndProtectOnBoardingActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

        });

    }
}
