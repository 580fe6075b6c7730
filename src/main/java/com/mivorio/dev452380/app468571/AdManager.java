package com.mivorio.dev452380.app468571;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service, which is not rebuilt: it shows no ad and leaves the ad
 * container empty.
 */
public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
