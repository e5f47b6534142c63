/*
 * Mutable holder for one overlay detection: which offender package drew over which target, with
 * which engine, event type and outcome. It also records whether the overlay was flagged and
 * whether an alert was shown. Each accessor is synchronized on the instance, so single reads and
 * writes are consistent but sequences of calls are not atomic. copyProperties moves all seven
 * values from one instance to another, and resetState clears just the two flags.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.UIEventType;

public class OverlayState {
  /**
   * The fields are public, so direct access skips the lock the accessors take; toString reads them
   * this way.
   */
  public boolean overlayDetectedForOffender;
  public boolean sentryWindowAlertShown;
  public String offender;
  public String target;
  public AppSentryDetectionEngines typeOfOverlay;
  public UIEventType eventType;
  public Outcome eventStatus;

  // Copies properties of source to destination
  public static void copyProperties(OverlayState source, OverlayState destination) {
    // Throws IllegalArgumentException if either side is null, before anything in destination is
    // touched.
    if (source == null || destination == null) {
      throw new IllegalArgumentException("source and destination cannot be null");
    }
    // Each getter and setter locks separately, so a concurrent writer on source can leave
    // destination holding a mix of old and new values.
    destination.setOverlayDetectedForOffender(source.isOverlayDetectedForOffender());
    destination.setOffender(source.getOffender());
    destination.setTarget(source.getTarget());
    destination.setSentryWindowAlertShown(source.isSentryWindowAlertShown());
    destination.setTypeOfOverlay(source.getTypeOfOverlay());
    destination.setEventType(source.getEventType());
    destination.setEventStatus(source.getEventStatus());
  }

  public synchronized Outcome getEventStatus() {
    return eventStatus;
  }

  public synchronized UIEventType getEventType() {
    return eventType;
  }

  public synchronized String getOffender() {
    return offender;
  }

  public synchronized String getTarget() {
    return target;
  }

  public synchronized AppSentryDetectionEngines getTypeOfOverlay() {
    return typeOfOverlay;
  }

  public synchronized boolean isOverlayDetectedForOffender() {
    return overlayDetectedForOffender;
  }

  public synchronized boolean isSentryWindowAlertShown() {
    return sentryWindowAlertShown;
  }

  /**
   * Clears only the detection and alert flags; offender, target, overlay type, event type and
   * status keep their values until overwritten.
   */
  public synchronized void resetState() {
    this.overlayDetectedForOffender = false;
    this.sentryWindowAlertShown = false;
  }

  public synchronized void setEventStatus(Outcome eventStatus) {
    this.eventStatus = eventStatus;
  }

  public synchronized void setEventType(UIEventType eventType) {
    this.eventType = eventType;
  }

  public synchronized void setOffender(String offender) {
    this.offender = offender;
  }

  public synchronized void setOverlayDetectedForOffender(boolean overlayDetectedForOffender) {
    this.overlayDetectedForOffender = overlayDetectedForOffender;
  }

  public synchronized void setSentryWindowAlertShown(boolean sentryWindowAlertShown) {
    this.sentryWindowAlertShown = sentryWindowAlertShown;
  }

  public synchronized void setTarget(String target) {
    this.target = target;
  }

  public synchronized void setTypeOfOverlay(AppSentryDetectionEngines typeOfOverlay) {
    this.typeOfOverlay = typeOfOverlay;
  }

  @Override
  public String toString() {
    // Produces, for example, OverlayState{overlayDetectedForOffender=true,
    // sentryWindowAlertShown=false, offender='a', target='b', typeOfOverlay=null, eventType=null,
    // eventStatus=null}; a null offender or target appears as 'null' inside the quotes.
    final StringBuilder sb = new StringBuilder("OverlayState{");
    sb.append("overlayDetectedForOffender=")
        .append(overlayDetectedForOffender);
    sb.append(", sentryWindowAlertShown=")
        .append(sentryWindowAlertShown);
    sb.append(", offender='")
        .append(offender)
        .append('\'');
    sb.append(", target='")
        .append(target)
        .append('\'');
    sb.append(", typeOfOverlay=")
        .append(typeOfOverlay);
    sb.append(", eventType=")
        .append(eventType);
    sb.append(", eventStatus=")
        .append(eventStatus);
    sb.append('}');
    return sb.toString();
  }
}
