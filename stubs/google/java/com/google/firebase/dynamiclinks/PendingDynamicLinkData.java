// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (firebase-dynamic-links, not served):
// holds the deep link read from the intent that opened the app.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Result of getDynamicLink.
 */
public final class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
