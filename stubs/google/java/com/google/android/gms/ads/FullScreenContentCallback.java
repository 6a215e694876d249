// Stand-in for Google Mobile Ads' FullScreenContentCallback (play-services-ads, not served): never
// called here, as no full-screen ad ever loads.
package com.google.android.gms.ads;

/**
 * Events of a shown full-screen ad.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
