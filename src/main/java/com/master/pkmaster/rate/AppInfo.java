/*
 * Reads the app's label, version code and version name from PackageManager using the context's own
 * package name, and exposes both version values, which AppRater compares against stored ones.
 */
package com.master.pkmaster.rate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Object containing application basic information.
 */
public final class AppInfo {

    private String appName;
    private int versionCode;
    private String versionName;

    /**
     * Instances are created only through fromContext.
     */
    private AppInfo() {

    }

    public static AppInfo fromContext(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        PackageInfo packageInfo = null;

        try {
            // Both lookups pass flags 0, and a NameNotFoundException is caught and ignored.
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            packageInfo = packageManager.getPackageInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        AppInfo appInfo = new AppInfo();
        appInfo.appName = packageManager.getApplicationLabel(applicationInfo).toString();
        appInfo.versionCode = packageInfo.versionCode;
        appInfo.versionName = packageInfo.versionName;
        return appInfo;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
