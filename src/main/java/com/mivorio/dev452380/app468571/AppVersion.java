/*
 * Reads the version name of this app's own package from the package manager, and returns an empty
 * string when that package cannot be found.
 */
package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version name from its package info. */
final class AppVersion {

    private AppVersion() {
    }

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
