package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1617388519_92f5808676 {

    public void runIntent(Context context) {
        String imageResString = context.getApplicationContext().getResources().getString(R.string.Googleplay_1617388519_92f5808676_sublink);
        // Amazon builds open the Amazon store by app id; an empty id only shows a toast.
        if (MarketLauncher.isAmazon()) {
            String appId = MarketLauncher.extractAppId(imageResString);
            if (appId.length() > 0) {
                MarketLauncher.openMarketLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (MarketLauncher.isAlternateStore()) {
            String resolvedLink = MarketLauncher.resolveStoreLink(context, imageResString);
            // A null or empty resolved link does nothing.
            if (resolvedLink != null && !resolvedLink.equals("")) {
                MarketLauncher.openMarketLink(context, resolvedLink, resolvedLink);
            }
        } else {
            String prefix = "";
            if (imageResString.startsWith("details?") || imageResString.startsWith("developer?")) {
                prefix = "http://play.google.com/store/apps/";
            } else if (imageResString.startsWith("dev?")) {
                prefix = "https://play.google.com/store/apps/";
            } else {
                prefix = "http://play.google.com/store/";
            }
            MarketLauncher.openMarketLink(context, "market://" + imageResString, prefix + imageResString);
        }

    }
}
