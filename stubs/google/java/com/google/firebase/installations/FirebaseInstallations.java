// Stand-in for Firebase Installations (firebase-installations): the real one registers with
// Firebase's servers using hidden ids. This one makes a random id once and keeps it in the
// SharedPreferences file "firebase_installations_stub".
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Gives the id of this app installation.
 */
public final class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private static final String PREFS = "firebase_installations_stub";
    private static final String KEY_ID = "id";

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    /**
     * The id made on the first call, and the same one on every later call.
     */
    public synchronized Task<String> getId() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return Tasks.forResult(id);
    }
}
