/*
 * Looks up app icons for display. When the package is null or not installed, it falls back to the
 * system's default activity icon.
 */
package com.app.usage.datamanager.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class AppUtil {

    /**
     * The app's icon, or the default activity icon for a null or unknown package.
     */
    public static Drawable getPackageIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        if (packageName != null) {
            try {
                return packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed, such as one stored earlier and since removed,
                // falls through to the default icon instead of failing.
                Log.d("APP_UTIL", "No icon for " + packageName);
            }
        }
        return packageManager.getDefaultActivityIcon();
    }
}
