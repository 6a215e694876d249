// Stand-in for Google Identity Services' SignInCredential (play-services-auth One Tap): holds the
// unsigned ID token that the local SignInClient builds.
package com.google.android.gms.auth.api.identity;

/**
 * The credential the account chooser's answer yields.
 */
public final class SignInCredential {
    private final String googleIdToken;

    SignInCredential(String googleIdToken) {
        this.googleIdToken = googleIdToken;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }
}
