// Stand-in for the updater library's AppInfo (com.dorrivan.lib.updater, not served): one release
// offer, compared by value.
package com.dorrivan.lib.updater.net.model;

import java.util.Objects;

public class AppInfo {
    private final String md5;
    private final String url;
    private final String versionCode;
    private final String versionName;

    public AppInfo(String md5, String url, String versionCode, String versionName) {
        this.md5 = md5;
        this.url = url;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public String getMd5() { return md5; }

    public String getUrl() { return url; }

    public String getVersionCode() { return versionCode; }

    public String getVersionName() { return versionName; }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppInfo && Objects.equals(md5, ((AppInfo) other).md5)
                && Objects.equals(url, ((AppInfo) other).url)
                && Objects.equals(versionCode, ((AppInfo) other).versionCode)
                && Objects.equals(versionName, ((AppInfo) other).versionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(md5, url, versionCode, versionName);
    }
}
