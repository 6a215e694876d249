// Stand-in for Google Identity Services' BeginSignInResult (play-services-auth One Tap): holds the
// PendingIntent of the local account chooser.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/**
 * Result of beginSignIn: the intent that opens the account chooser.
 */
public final class BeginSignInResult {
    private final PendingIntent pendingIntent;

    BeginSignInResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
