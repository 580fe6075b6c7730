package com.mivorio.dev452380.app468571;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Opens the app's store page for Googleplay_1617388519_92f5808676: which store, which link. */
final class MarketLauncher {

    private MarketLauncher() {
    }

    /** Amazon devices (Fire) have the Amazon Appstore in place of Google Play. */
    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** This build is for Google Play (and Amazon devices); a build for another store returns true here. */
    static boolean isAlternateStore() {
        return false;
    }

    /** The app id of a "details?id=…" sub-link, or "" when the link names no app. */
    static String extractAppId(String sublink) {
        String id = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    /** The sub-link's web page on Google Play, or null when nothing on the device can open it. */
    static String resolveStoreLink(Context context, String sublink) {
        String link = "https://play.google.com/store/apps/" + sublink;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return intent.resolveActivity(context.getPackageManager()) != null ? link : null;
    }

    /** Opens marketUri, or webFallbackUrl when no app takes the market link. */
    static void openMarketLink(Context context, String marketUri, String webFallbackUrl) {
        try {
            context.startActivity(viewIntent(context, marketUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, webFallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
