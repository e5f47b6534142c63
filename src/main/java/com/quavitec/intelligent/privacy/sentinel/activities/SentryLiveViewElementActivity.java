/*
 * Shows the details of one live-view event fetched from IntentHelper under the key
 * "selectedEvent": the offender and target apps' names and icons, the outcome and the event type.
 * Each package is looked up with PackageManager. A package that isn't found leaves its name
 * unchanged and passes a null drawable to SentinelHelper for its icon. The close image finishes
 * the activity.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

public class SentryLiveViewElementActivity extends AppCompatActivity {
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.partial_sentry_element_details);
    // The application context is used for resources, fonts and icon loading.
    Context mContext = getApplicationContext();
    OffenderUILoopEvents selectedEvent =
      (OffenderUILoopEvents) IntentHelper.getObjectForKey("selectedEvent");
    TextView offenderAppLabel = (TextView) findViewById(R.id.text_offenderAppLabel);
    TextView offenderAppName = (TextView) findViewById(R.id.text_offenderAppName);
    TextView targetAppLabel = (TextView) findViewById(R.id.text_targetAppLabel);
    TextView targetAppName = (TextView) findViewById(R.id.text_targetAppName);
    TextView outcomeLabel = (TextView) findViewById(R.id.text_outcomeLabel);
    TextView outcomeValue = (TextView) findViewById(R.id.text_outcomeValue);
    TextView eventTypeLabel = (TextView) findViewById(R.id.text_eventTypeLabel);
    TextView eventTypeDesc = (TextView) findViewById(R.id.text_eventTypeDesc);
    ImageView arrowView = (ImageView) findViewById(R.id.imageView_arrow);
    int sdk = android.os.Build.VERSION.SDK_INT;
    arrowView.setColorFilter(mContext.getResources()
      .getColor(R.color.color_redmorph_red_primary_warm, null));
    Typeface rubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
    Typeface rubikMedium = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
    offenderAppLabel.setTypeface(rubikMedium);
    offenderAppName.setTypeface(rubikRegular);
    targetAppLabel.setTypeface(rubikMedium);
    targetAppName.setTypeface(rubikRegular);
    outcomeLabel.setTypeface(rubikMedium);
    outcomeValue.setTypeface(rubikRegular);
    eventTypeLabel.setTypeface(rubikMedium);
    eventTypeDesc.setTypeface(rubikRegular);
    ImageView offenderAppIcon = (ImageView) findViewById(R.id.image_offenderIcon);
    ImageView targetAppIcon = (ImageView) findViewById(R.id.image_targetIcon);
    //Initializing the PackageManager
    PackageManager packageManager = getPackageManager();
    PackageInfo offenderPackageInfo = null, targetPackageInfo = null;
    // With no stored event, only the fonts, arrow tint and close button are set up.
    if (selectedEvent != null) {
      // Both lookups share one try block, so if the offender package is not found the target
      // lookup is skipped and the target is treated as missing too.
      try {
        offenderPackageInfo = packageManager.getPackageInfo(
          selectedEvent.getOffenderPackage(), PackageManager.GET_PERMISSIONS);
        targetPackageInfo = packageManager.getPackageInfo(
          selectedEvent.getTargetPackage(), PackageManager.GET_PERMISSIONS);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      // The name is set only when the package was found; otherwise the layout's default text
      // remains.
      if (offenderPackageInfo != null)
        offenderAppName.setText(packageManager.getApplicationLabel(
          offenderPackageInfo.applicationInfo).toString());
      // The ApplicationInfo carries the application's icon
      if (offenderPackageInfo != null &&
        offenderPackageInfo.applicationInfo != null &&
        offenderPackageInfo.applicationInfo.icon != 0) {
        try {
          SentinelHelper.setImageDrawable(mContext,
            this.getPackageManager().getApplicationIcon(selectedEvent.getOffenderPackage()),
            offenderAppIcon);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      } else {
        SentinelHelper.setImageDrawable(mContext,
          null,
          offenderAppIcon);
      }
      if (targetPackageInfo != null)
        targetAppName.setText(packageManager
            .getApplicationLabel(targetPackageInfo.applicationInfo).toString());
      // The ApplicationInfo carries the application's icon
      if (targetPackageInfo != null &&
        targetPackageInfo.applicationInfo != null &&
        targetPackageInfo.applicationInfo.icon != 0) {
        try {
          SentinelHelper.setImageDrawable(mContext,
            this.getPackageManager().getApplicationIcon(selectedEvent.getTargetPackage()),
            targetAppIcon);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      } else {
        SentinelHelper.setImageDrawable(mContext,
          null,
          targetAppIcon);
      }
      // The outcome shows the status's toString. The event type shows its toString and its
      // getEvent text joined by ": ".
      outcomeValue.setText(selectedEvent.getEventStatus().toString());
      eventTypeDesc.setText(selectedEvent.getEventType().toString() + ": "
        + selectedEvent.getEventType().getEvent());
    }
    ImageView close = (ImageView) findViewById(R.id.imageView_close);
    // Closing simply finishes this activity.
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }
}
