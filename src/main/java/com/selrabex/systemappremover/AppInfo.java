/*
 * Plain holder for one list row, either an installed app or an APK file, filled through setters
 * and read by the adapters and fragments.
 */
package com.selrabex.systemappremover;

import android.graphics.drawable.Drawable;

/**
 * One row of a list: an installed app or an APK file.
 */
public class AppInfo {
    private Drawable icon;
    private String name;
    private String version;
    /**
     * Path of the APK file; for APK file rows its file length is what getSize returns.
     */
    private String apkPath;
    /**
     * Size in bytes, formatted for display by Utilities.formatSize.
     */
    private long size;
    private String packageName;
    /**
     * Shown text for the row's install state; APK rows use an empty string for a package not
     * installed, "Older" or "Installed".
     */
    private String state;

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
