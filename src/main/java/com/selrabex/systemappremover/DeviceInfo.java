/*
 * Builds a plain text block of manufacturer, model, Android release and this app's version name,
 * one item per line.
 */
package com.selrabex.systemappremover;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device and app details for the support mail.
 */
public class DeviceInfo {

    public static String getDeviceInfo(Context context) {
        // Kept if the package manager can't find this app's own package.
        String appVersion = "Not found";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // version stays "Not found"
        }
        // Lines are joined with "\n" and the version comes last, so the text ends with "App
        // version: " and the version name.
        return "Manufacturer: " + Build.MANUFACTURER
                + "\nModel: " + Build.MODEL
                + "\nAndroid version: " + Build.VERSION.RELEASE
                + "\nApp version: " + appVersion;
    }
}
