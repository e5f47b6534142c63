/*
 * Immutable event carrying a single package name, fixed at construction.
 */
package com.quavitec.privacy.events;

public class GreenLightAppEvent
{

  public final String packageName;

  public GreenLightAppEvent(String packageName)
  {
    this.packageName = packageName;
  }
}
