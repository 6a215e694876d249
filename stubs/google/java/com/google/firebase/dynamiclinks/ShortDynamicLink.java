// Stand-in for Firebase Dynamic Links' ShortDynamicLink (firebase-dynamic-links, not served): holds
// the long-form link the local builder makes.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Result of buildShortDynamicLink.
 */
public final class ShortDynamicLink {
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
