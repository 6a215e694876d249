/*
 * Connects Google One Tap sign-in, billing, Firebase installation IDs and dynamic links to app
 * state kept in CfManager preferences, and calls SyncUtils.sync after a purchase, referral, login,
 * logout or newly obtained ID. onCreate starts the billing manager, builds the sign-in request and
 * asks for the installation ID. Once the ID arrives, init syncs and builds a short invitation link
 * that carries the ID as its source. An incoming dynamic link's source is stored as the referrer.
 * Sign-in goes from signIn to onActivityResult, which posts the ID token through HttpTask; the
 * JSON reply reaches onTaskCompleted, which stores the login and syncs again.
 */
package chat.myassistant;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import chat.myassistant.task.HttpTask;
import chat.myassistant.task.TaskCallback;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.SyncUtils;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.installations.FirebaseInstallations;
import com.aldalio.module.iap.manager.PurchaseCallback;
import com.aldalio.module.iap.view.BillFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends AdActivity implements TaskCallback {
    private final String TAG = "LoginActivity";
    /**
     * Request code that links the One Tap intent launched in signIn to its branch in
     * onActivityResult.
     */
    private static final int REQ_ONE_TAP = 100;
    private SignInClient oneTapClient;
    private BeginSignInRequest signUpRequest;
    /**
     * Null until the installations task succeeds, so any sync or login call made before then
     * passes null.
     */
    private String installationId;
    /**
     * Stays null until init builds a short link, and stays null if building the link fails.
     */
    private String mInvitationUrl;
    /**
     * Created in onCreate and released in onDestroy, so it exists for the whole life of the
     * activity.
     */
    protected BillFragment billFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        billFrag = new BillFragment();
        // Each acknowledged purchase triggers a sync that uses whatever installation ID is known
        // at that moment.
        billFrag.initBillManager(this, new PurchaseCallback() {
            @Override
            public void onPurchaseAcknowledged(String id) {
                Log.d(TAG, "onPurchaseAcknowledged: " + id);
                // Sync state
                SyncUtils.sync(BaseActivity.this, installationId,null);
            }
        });

        oneTapClient = Identity.getSignInClient(this);
        // With authorized-account filtering off, every Google account on the device is offered,
        // not only accounts that signed in before; the ID token is issued for the server client ID
        // read from resources.
        signUpRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(getString(R.string.server_client_id))
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .build();

        // init runs only on success; on failure no invitation link is built and installationId
        // stays null.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Installation ID: " + task.getResult());
                    installationId = task.getResult();
                    init();
                } else {
                    Log.e("Installations", "Unable to get Installation ID");
                }
            }
        });

        // This task and the installations task run independently, so the sync below may run before
        // installationId is set.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        Log.d(TAG, "getDynamicLink:onSuccess: deepLink = " + deepLink);
                        if (deepLink != null) {
                            // A link ending in "?source=abc" stores "abc" as PREF_REFERRER; links
                            // built by init put the sending install's ID in that parameter.
                            String referrer = deepLink.getQueryParameter("source");
                            CfManager.getInstance().setPrefValue("PREF_REFERRER", referrer);

                            SyncUtils.sync(BaseActivity.this, installationId,null);

                            Log.d(TAG, "getDynamicLink:onSuccess: referrer = " + referrer);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Release the billing manager
        billFrag.destroyBillManager();
        super.onDestroy();
    }

    protected void addFragment(Fragment fragment, String name) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the One Tap request code is handled; results for other request codes fall through
        // untouched.
        switch (requestCode) {
            case REQ_ONE_TAP:
                try {
                    // Throws ApiException when the user cancels or the credential cannot be read;
                    // the catch below handles that case.
                    SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    String from = getInstallationId();
                    // A null ID token sends nothing and logs nothing.
                    if (idToken != null) {
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("credential", idToken);
                        params.put("source", from);
                        // For token "tok" and installation ID "id1" this gives "tok:id1"; a null
                        // installation ID yields "tok:null" through string concatenation.
                        String token = idToken + ":" + from;

                        // This activity is the callback, so the server reply arrives in
                        // onTaskCompleted.
                        new HttpTask(this).execute("mlogin.html", token, params);
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "Error getting credential: " + e.getLocalizedMessage());
                    // Every branch only logs; a cancelled or failed sign-in leaves stored state
                    // unchanged.
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.CANCELED:
                            Log.d(TAG, "User canceled sign-in request");
                            break;
                        case CommonStatusCodes.NETWORK_ERROR:
                            Log.d(TAG, "Network error: " + e.getLocalizedMessage());
                            break;
                        default:
                            Log.d(TAG, "Couldn't get credential from result." + e.getLocalizedMessage());
                            break;
                    }
                }
                break;
        }
    }

    private void init() {
        // Sync state
        SyncUtils.sync(BaseActivity.this, installationId,null);

        // The install's own ID becomes the source value that a receiving install later stores as
        // its referrer.
        String invitationLink = "https://app.example/invite.html?source=" + installationId;

        //create short dynamic link
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(invitationLink)).setDomainUriPrefix("https://links.example").setAndroidParameters(new DynamicLink.AndroidParameters.Builder("chat.myassistant").setMinimumVersion(26).build()).buildShortDynamicLink().addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
            @Override
            public void onSuccess(ShortDynamicLink shortDynamicLink) {
                Log.d(TAG, "shortDynamicLink: " + shortDynamicLink.getShortLink());
                // Only a non-null short link is kept; on failure the listener below logs the error
                // and mInvitationUrl stays null.
                if (shortDynamicLink.getShortLink() != null) {
                    mInvitationUrl = shortDynamicLink.getShortLink().toString();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Error creating dynamic link: " + e.getLocalizedMessage());
            }
        });
    }

    protected void signIn() {
        // On success the pending intent is launched under REQ_ONE_TAP, and its result returns
        // through onActivityResult. Both listeners are tied to this activity, and a failure, such
        // as no usable account, is only logged.
        oneTapClient.beginSignIn(signUpRequest).addOnSuccessListener(this, new OnSuccessListener<BeginSignInResult>() {
            @Override
            public void onSuccess(BeginSignInResult result) {
                try {
                    startIntentSenderForResult(result.getPendingIntent().getIntentSender(), REQ_ONE_TAP, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onTaskCompleted(int type, Object result) {
        // Only TYPE_HTTP_CALL carrying a JSONObject is handled as a login response. Every other
        // type is ignored.
        if (type == TYPE_HTTP_CALL && result instanceof JSONObject) {
            onLoginTaskCompleted((JSONObject) result);
        }
    }

    /**
     * Nothing is stored unless access_token is present. name is read before any preference is
     * written, so a reply without name throws JSONException, which the catch swallows, and no
     * preferences are written and no sync runs.
     */
    public void onLoginTaskCompleted(JSONObject result) {
        try {
            if (result != null) {
                if (result.has("access_token")) {
                    String name = result.getString("name");
                    String accessToken = result.getString("access_token");
                    Log.d(TAG, "Access token received, name:" + name);

                    CfManager.getInstance().setPrefValue("PREF_NAME", name);
                    CfManager.getInstance().setPrefValue("PREF_ACCESS_TOKEN", accessToken);
                    // The whole reply is kept as the profile, alongside the two fields extracted
                    // above.
                    CfManager.getInstance().setPrefValue("PREF_USER_PROFILE", result.toString());

                    // Sync state
                    SyncUtils.sync(this, this.installationId,null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands billFrag to addFragment under the name "billFrag".
     */
    public void showBillFrag() {
        addFragment(this.billFrag, "billFrag");
    }

    public void onPremiumClicked() {
        showBillFrag();
    }

    /**
     * Starts the One Tap flow; the login is stored only later, when the server reply arrives in
     * onTaskCompleted.
     */
    public void onLoggedIn() {
        signIn();
    }

    /**
     * Only syncs; no stored preference is cleared here.
     */
    public void onLogout() {
        SyncUtils.sync(this, installationId,null);
    }

    /**
     * Returns null until the installations task has succeeded.
     */
    public String getInstallationId() {
        return this.installationId;
    }

    /**
     * Returns null until a short invitation link has been built.
     */
    public String getInvitationUrl() {
        return this.mInvitationUrl;
    }
}
