package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/** App-wide facts: the theme colour, the app's name and its version. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's colorPrimary, or -1 when the theme has none. */
    public static int getThemeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** The app's name; the colour argument is what the callers hand in and does not change it. */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
