// Stand-in for Google Mobile Ads' AdSize (play-services-ads, not served): only the size the app
// asks for.
package com.google.android.gms.ads;

/**
 * Banner sizes.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
