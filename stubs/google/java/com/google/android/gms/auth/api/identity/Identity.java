// Stand-in for Google Identity Services (play-services-auth One Tap): its real client needs Google's
// servers and a hidden server client id, so this one hands out the local SignInClient below.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

/**
 * Entry point that gives an activity its sign-in client.
 */
public final class Identity {
    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
