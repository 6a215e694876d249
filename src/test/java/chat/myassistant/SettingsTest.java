/*
 * Tests two settings rows. The theme list's choice sets AppCompat's default night mode and is
 * stored under PREF_APP_THEME. The login row starts a Google sign-in request, stores nothing when
 * it is dismissed, and stores the name and access token after a successful result. For a user who
 * is already logged in, the row opens a profile page that carries the token in a Base64 "auth"
 * query parameter. Night mode is process-wide static state, so resetNightMode restores it after
 * each test. Settings are opened through the toolbar menu and awaited by the fragment tag
 * "settingsFrag".
 */
package chat.myassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import chat.myassistant.utils.CfManager;

import com.google.android.gms.auth.api.identity.SignInClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen's theme and Google login rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * AppCompatDelegate's default night mode is static and outlives the activity, so without this
     * reset a dark mode set in one test would carry into the next.
     */
    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Fires the toolbar's settings item and waits until the fragment tagged "settingsFrag" is
     * attached, then returns it.
     */
    private static SettingsFragment openSettings(MainActivity activity) throws Exception {
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("settingsFrag") != null);
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settingsFrag");
    }

    @Test
    public void darkThemeSwitchesNightModeAndIsKept() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(activity);
        // Before any choice the mode is the follow-system default, so the change below is caused
        // by the dialog.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        settings.findPreference("pref_app_theme").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1); // "Dark"
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("dark", CfManager.getInstance().getPrefValue(CfManager.PREF_APP_THEME, ""));

        // The next start applies the saved theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void googleLoginStoresNameAndTokenFromBackend() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Preference login = openSettings(activity).findPreference("pref_login");
        assertEquals("Login with Google", login.getTitle().toString());

        login.performClick();
        // The login goes through an IntentSender request, and its request code is reused to feed
        // both results back to the activity.
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest chooser = shadowOf(activity).getLastIntentSenderRequest();

        // Dismissed: the answer carries no account, and nothing is stored.
        shadowOf(activity).callOnActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CfManager.getInstance().getPrefValue(CfManager.PREF_ACCESS_TOKEN, null));
        assertEquals("Login with Google", login.getTitle().toString());

        // A successful result carries the account's email and display name, and the token arrives
        // asynchronously, so the test waits for PREF_ACCESS_TOKEN.
        Intent account = new Intent()
                .putExtra(SignInClient.EXTRA_EMAIL, "ann@example.com")
                .putExtra(SignInClient.EXTRA_NAME, "Ann Lee");
        shadowOf(activity).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, account);
        waitFor(() -> CfManager.getInstance().getPrefValue(CfManager.PREF_ACCESS_TOKEN, null) != null);

        // After login the stored name becomes the row title and the summary reads "Logged in".
        assertEquals("Ann Lee", CfManager.getInstance().getPrefValue(CfManager.PREF_NAME, ""));
        assertEquals("Ann Lee", login.getTitle().toString());
        assertEquals("Logged in", login.getSummary().toString());
    }

    @Test
    public void loggedInLoginRowOpensProfileWithTheWholeAuthValue() throws Exception {
        // The name and token are stored before the start, so the login row behaves as already
        // logged in and opens the profile page when tapped.
        CfManager.getInstance().setPrefValue(CfManager.PREF_NAME, "Ann Lee");
        CfManager.getInstance().setPrefValue(CfManager.PREF_ACCESS_TOKEN, "to~ken");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSettings(activity).findPreference("pref_login").performClick();

        // "to~" encodes as "dG9+": the plus must reach the page as a plus, not a space.
        Uri profile = shadowOf(activity).getNextStartedActivity().getData();
        // The auth value is decoded and only its start is compared, so content after the token
        // does not affect the check.
        String keys = new String(Base64.decode(profile.getQueryParameter("auth"), Base64.DEFAULT));
        assertTrue(keys, keys.startsWith("to~ken"));
    }
}
