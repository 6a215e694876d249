// Stand-in for Firebase Crashlytics (firebase-crashlytics): its reports need Firebase's servers and
// hidden ids, so a recorded exception is only written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Records non-fatal exceptions in the log under the tag "FirebaseCrashlytics".
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final String TAG = "FirebaseCrashlytics";

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }
}
