// Stand-in: the analytics service is not rebuilt. This class collects nothing and gives no consent.
package com.mivorio.dev452380.app468571;

final class AnalyticsConsent {

    private AnalyticsConsent() {
    }

    static boolean isConsentGiven() {
        return false;
    }
}
