package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. */
public class ThemeUtils {
    /** The colour the theme gives an attribute such as R.attr.colorPrimary; 0 when it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource (e.g. a style) the theme gives an attribute such as R.attr.toolbar_theme; 0 when none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context that uses the given style as its theme. */
    public static Context createThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a (themed) context; the primary colour at half alpha if it has none. */
    public static int getSecondaryTextColor(Context themed, int primary) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : (primary & 0x00FFFFFF) | 0x80000000;
    }
}
