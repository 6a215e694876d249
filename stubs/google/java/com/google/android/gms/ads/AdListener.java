// Stand-in for Google Mobile Ads' AdListener (play-services-ads, not served).
package com.google.android.gms.ads;

/**
 * Banner events; only load failures ever happen here.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
