// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads, not served): the error every load
// reports, since there is no ad server.
package com.google.android.gms.ads;

/**
 * An error from loading an ad.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
