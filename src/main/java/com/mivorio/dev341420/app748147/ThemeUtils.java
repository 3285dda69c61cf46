package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and theme references from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute holds in the context's theme, or -1 when it has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** The resource id an attribute refers to in the context's theme, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context wrapped in the given theme; the context itself when the id is 0. */
    public static Context getThemedContext(Context context, int themeResId) {
        return themeResId == 0 ? context : new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
