// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not served): an empty request.
package com.google.android.gms.ads;

/**
 * An ad request; the app sets nothing on it.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
