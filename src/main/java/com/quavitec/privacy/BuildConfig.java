package com.quavitec.privacy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavitec.privacy.redmorph.gcf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "payUIntegration";
  public static final int VERSION_CODE = 10180916;
  public static final String VERSION_NAME = "7.0.2";
  public static final String payWall = "Disabled";
  public static final String dataFirewallSetAside = "Disabled";
}
