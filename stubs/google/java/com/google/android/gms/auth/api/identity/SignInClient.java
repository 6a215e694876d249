// Stand-in for Google Identity Services' SignInClient (play-services-auth One Tap): the real one
// needs Google's servers. There is no chooser screen here: the account chooser's answer is an
// Intent with the extras EXTRA_EMAIL and EXTRA_NAME, delivered to onActivityResult.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One Tap client: beginSignIn points at the account chooser, and the chooser's answer is turned
 * into a credential carrying an unsigned Google ID token.
 */
public class SignInClient {
    /** Action of the account-chooser intent that beginSignIn's PendingIntent starts. */
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.auth.api.identity.ACCOUNT_CHOOSER";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";

    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forResult(new BeginSignInResult(pendingIntent));
    }

    /**
     * Reads the chooser's answer. A null intent or one without an e-mail means the user dismissed
     * the chooser. The ID token is "header.payload." with an empty signature (alg "none"); its
     * payload holds iss, email, name and sub (the e-mail's hash code in hex).
     */
    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "accounts.google.com")
                    .put("email", email)
                    .put("name", data.getStringExtra(EXTRA_NAME))
                    .put("sub", Integer.toHexString(email.hashCode()));
            String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + ".";
            return new SignInCredential(token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), B64);
    }
}
