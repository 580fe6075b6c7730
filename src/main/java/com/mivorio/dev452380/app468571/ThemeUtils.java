package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.util.TypedValue;

/** Colours and styles read from the current theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute attr (e.g. R.attr.colorPrimary). */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
