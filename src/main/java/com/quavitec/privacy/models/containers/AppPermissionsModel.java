/*
 * Public-field holder for one permission row that keeps the icon as a ready Drawable and the
 * protection level as an int.
 */
package com.quavitec.privacy.models.containers;

import android.graphics.drawable.Drawable;

/**
 * One permission requested by an app, as listed on the app permissions screen.
 */
public class AppPermissionsModel {

    public String permissionName;
    public String permissionDescription;
    public Drawable permissionIcon;
    public int permissionProtectionLevel;
}
