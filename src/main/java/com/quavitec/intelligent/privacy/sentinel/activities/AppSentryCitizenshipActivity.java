package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelConstants;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.sql.SQLException;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

/**
 * Lets the user decide the citizenship of one app in the App Sentry control center: trusted
 * (ALLOWED), quarantined (QUARANTINED, asked about on each overlay) or isolated (BLOCKED, its
 * background processes are stopped). The rule comes from the control center list through
 * IntentHelper key "SelectedSentryRules"; the same instance is updated so the list can redraw its
 * row without a new query.
 */
public class AppSentryCitizenshipActivity extends AppCompatActivity {

    public static final String TAG = "AppSentry.Citizenship";
    public static final String SELECTED_SENTRY_RULES_KEY = "SelectedSentryRules";
    public static final String STATE_SELECTED_RULE_ID = "selectedSentryRuleId";

    public OverlayControlCenter selectedSentryRule;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_citizenship);

        selectedSentryRule = (OverlayControlCenter) IntentHelper.getObjectForKey(SELECTED_SENTRY_RULES_KEY);
        // IntentHelper hands the rule out only once, so a recreated screen reloads it by id.
        if (selectedSentryRule == null && savedInstanceState != null) {
            selectedSentryRule = loadRule(savedInstanceState.getInt(STATE_SELECTED_RULE_ID, 0));
        }
        if (selectedSentryRule == null) {
            finish();
            return;
        }

        Context context = getApplicationContext();
        Typeface rubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
        Typeface rubikMedium = ResourcesCompat.getFont(context, R.font.rubik_medium);

        TextView titleView = findViewById(R.id.text_citizenshipTitle);
        ImageView appIconView = findViewById(R.id.image_citizenshipAppIcon);
        TextView appNameView = findViewById(R.id.text_citizenshipAppName);
        TextView currentStatusView = findViewById(R.id.text_citizenshipCurrentStatus);
        TextView descriptionView = findViewById(R.id.text_citizenshipDesc);
        Button trustButton = findViewById(R.id.button_citizenshipTrust);
        Button quarantineButton = findViewById(R.id.button_citizenshipQuarantine);
        Button isolateButton = findViewById(R.id.button_citizenshipIsolate);
        Button cancelButton = findViewById(R.id.button_citizenshipCancel);

        titleView.setTypeface(rubikMedium);
        appNameView.setTypeface(rubikMedium);
        currentStatusView.setTypeface(rubikRegular);
        descriptionView.setTypeface(rubikRegular);
        trustButton.setTypeface(rubikRegular);
        quarantineButton.setTypeface(rubikRegular);
        isolateButton.setTypeface(rubikRegular);
        cancelButton.setTypeface(rubikRegular);

        String packageName = selectedSentryRule.getPackageName();
        String appName = selectedSentryRule.getApplicationName();
        if (TextUtils.isEmpty(appName)) {
            appName = SentinelHelper.getAppName(packageName, context);
        }
        appNameView.setText(appName);
        SentinelHelper.setImageDrawable(context, loadAppIcon(packageName), appIconView);

        Outcome currentOutcome = selectedSentryRule.getOutcome();
        currentStatusView.setText(getString(R.string.sentry_citizenship_current_status, getString(outcomeLabel(currentOutcome))));
        // The button of the current citizenship is shown disabled.
        trustButton.setEnabled(currentOutcome != Outcome.ALLOWED);
        quarantineButton.setEnabled(currentOutcome != Outcome.QUARANTINED);
        isolateButton.setEnabled(currentOutcome != Outcome.BLOCKED);

        trustButton.setOnClickListener(v -> applyCitizenship(Outcome.ALLOWED));
        quarantineButton.setOnClickListener(v -> applyCitizenship(Outcome.QUARANTINED));
        isolateButton.setOnClickListener(v -> applyCitizenship(Outcome.BLOCKED));
        cancelButton.setOnClickListener(v -> finish());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedSentryRule != null) {
            outState.putInt(STATE_SELECTED_RULE_ID, selectedSentryRule.getId());
        }
    }

    /**
     * Stores the new outcome on the selected rule, tells the service and the dashboard, and
     * closes the screen.
     */
    public void applyCitizenship(Outcome outcome) {
        if (outcome == selectedSentryRule.getOutcome()) {
            finish();
            return;
        }
        try {
            Dao<OverlayControlCenter, Integer> controlCenterDao =
                    AppSentryDatabaseHelper.getHelper(getApplicationContext()).getOverlayControlCenterDao();

            // Rows are unique per application name, package, overlay type and outcome. Another row
            // of the same app and overlay type that already holds the new outcome would block the
            // update, so it is removed and this row carries the decision.
            if (selectedSentryRule.getApplicationName() != null && selectedSentryRule.getOverlayType() != null) {
                DeleteBuilder<OverlayControlCenter, Integer> deleteBuilder = controlCenterDao.deleteBuilder();
                deleteBuilder.where()
                        .eq("applicationName", new SelectArg(selectedSentryRule.getApplicationName()))
                        .and().eq("packageName", new SelectArg(selectedSentryRule.getPackageName()))
                        .and().eq("overlayType", new SelectArg(selectedSentryRule.getOverlayType()))
                        .and().eq("outcome", new SelectArg(outcome))
                        .and().ne("id", new SelectArg(selectedSentryRule.getId()));
                deleteBuilder.delete();
            }

            selectedSentryRule.setOutcome(outcome);
            selectedSentryRule.setUpdatedBy("user");
            selectedSentryRule.setUpdatedDate(Calendar.getInstance().getTime());
            controlCenterDao.update(selectedSentryRule);
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.sentry_citizenship_update_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // A trusted app is spared from the service's process kills; any other decision clears
        // that exemption so the new citizenship is enforced.
        String sparedPackage = outcome == Outcome.ALLOWED ? selectedSentryRule.getPackageName() : "";
        EventBus.getDefault().post(new AdapterToServiceEvent(SentinelConstants.APP_SENTRY_STOP_KILLING_BACKGROUND_PROCESSES_EVENT, sparedPackage));
        EventBus.getDefault().post(new AdapterToServiceEvent(SentinelConstants.APP_SENTINEL_UPDATE_STATS, ""));
        finish();
    }

    private OverlayControlCenter loadRule(int id) {
        if (id <= 0) {
            return null;
        }
        try {
            return AppSentryDatabaseHelper.getHelper(getApplicationContext()).getOverlayControlCenterDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Drawable loadAppIcon(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo.icon != 0) {
                return packageManager.getApplicationIcon(applicationInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int outcomeLabel(Outcome outcome) {
        if (Outcome.allowedOutcomes().contains(outcome)) {
            return R.string.sentry_citizenship_trusted;
        } else if (Outcome.quarantinedOutcomes().contains(outcome)) {
            return R.string.sentry_citizenship_quarantined;
        }
        return R.string.sentry_citizenship_isolated;
    }
}
