/*
 * Plain value holder pairing a package name with the label shown for it; both fields are public
 * and set once by the constructor.
 */
package com.quavitec.privacy.models.containers;

/**
 * An entry of the app filter of the graphs: a package (or a preset such as "all apps") and the
 * name shown for it.
 */
public class RMAppBasedGraphFilter {

    public String packageName;
    public String applicationName;

    public RMAppBasedGraphFilter(String packageName, String applicationName) {
        this.packageName = packageName;
        this.applicationName = applicationName;
    }
}
