package com.mivorio.dev452380.app468571;

import android.content.Context;

/** The app's name, for share texts. */
public class AppNameResolver {
    /** The string id of the app's name: the manifest label, else R.string.app_name. */
    public static int resolve(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id != -1 ? id : resolve(context));
    }
}
