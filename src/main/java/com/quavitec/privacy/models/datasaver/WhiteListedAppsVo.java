/*
 * Plain value holder that pairs a version string with a list of package names and has no database
 * mapping.
 */
package com.quavitec.privacy.models.datasaver;

import java.util.List;

public class WhiteListedAppsVo {

    public String version;
    public List<String> whiteList;

    public String getVersion() {
        return version;
    }

    public List<String> getWhiteList() {
        return whiteList;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWhiteList(List<String> whiteList) {
        this.whiteList = whiteList;
    }
}
