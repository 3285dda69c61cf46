package com.mivorio.dev341420.app748147;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service. The real one fetches and shows content ads; ad networks
 * can't be reached here, so every call is accepted and nothing is shown.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void initialize(Context context) {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
