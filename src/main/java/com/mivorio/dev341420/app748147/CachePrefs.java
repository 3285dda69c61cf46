package com.mivorio.dev341420.app748147;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/** The offline-cache settings, kept in the app's default preferences. */
public final class CachePrefs {

    static final String OFFLINE_ENABLED = "CACHE_OFFLINE_ENABLED";
    static final String RETRY_ENABLED = "CACHE_RETRY_ENABLED";

    private CachePrefs() {
    }

    /** Whether tracks are kept for offline listening. */
    public static boolean isOfflineEnabled() {
        return prefs().getBoolean(OFFLINE_ENABLED, true);
    }

    /** Whether a failed download is tried again. */
    public static boolean isRetryEnabled() {
        return prefs().getBoolean(RETRY_ENABLED, true);
    }

    /** Whether there is storage to cache to. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext());
    }
}
