package com.midevo.wtghost.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The app version and the device model and OS version, for the feedback mail and the user record.
 */
public class SystemUtils {

    /**
     * versionName is null when the manifest sets none.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getPhoneType() {
        // The device model as the maker reports it.
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
