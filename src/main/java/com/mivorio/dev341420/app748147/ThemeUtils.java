package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.content.res.TypedArray;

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
}
