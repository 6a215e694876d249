/*
 * Shows the app's preference screen from an XML resource and links each row to an action: login or
 * profile, premium purchase, model choice, theme, sharing, feedback and usage. Most actions are
 * handed to the hosting MainActivity, so the fragment has to be attached to that activity type.
 * When the view is created, the login and premium rows take their titles and summaries from the
 * AppUtils login state and the BillUtils premium state. updateLoginStatus is public so the host
 * can refresh the login row later. A BUNDLE_SHOW_LOGIN argument, read in onCreatePreferences,
 * makes onViewCreated start the login flow straight away.
 */
package chat.myassistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.myassistant.external.Keys;
import chat.myassistant.utils.AppUtils;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.DialogUtils;
import chat.myassistant.utils.FeedbackUtils;
import chat.myassistant.utils.ShareUtils;
import chat.myassistant.utils.ThemeUtils;
import chat.myassistant.view.LongClickPreference;

import com.aldalio.module.iap.utils.BillUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = "SettingsFragment";

    /**
     * Argument key. When it is true, the login flow starts once the view and its listeners are set
     * up.
     */
    public static final String BUNDLE_SHOW_LOGIN = "BUNDLE_SHOW_LOGIN";

    private boolean showLogin = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        Bundle arguments = this.getArguments();
        // Only stored here, because the login call is made later in onViewCreated, after every row
        // has its listener and text.
        showLogin = arguments.getBoolean(BUNDLE_SHOW_LOGIN, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resolves the theme's window background colour and paints the fragment with it, so the
        // preference list has an opaque background.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        view.setBackgroundColor(typedValue.data);

        final LongClickPreference loginPref = findPreference("pref_login");
        // A tap opens the web profile when the user is logged in; otherwise MainActivity is asked
        // to start the login.
        loginPref.setOnPreferenceClickListener(preference -> {
            if (AppUtils.isUserLogin()) {
                openProfile();
            } else {
                ((MainActivity) getActivity()).onLoggedIn();
            }
            return true;
        });
        // A long press acts only when the user is logged in. After the user confirms, the stored
        // credentials are cleared and the row text is reset.
        loginPref.setOnPreferenceLongClickListener(preference -> {
            if (AppUtils.isUserLogin()) {
                DialogUtils.confirmLogout(getContext(), () -> {
                    logOut();
                    updateLoginStatus();
                    return true;
                });
            }
        });

        Preference premiumPref = findPreference("pref_premium");
        premiumPref.setOnPreferenceClickListener(preference -> {
            if (!BillUtils.INSTANCE.isPremiumUser(getContext())) {
                ((MainActivity) getActivity()).onPremiumClicked();
            }
            return true;
        });

        ListPreference gptPref = findPreference("pref_default_gpt");
        // The listener's return value decides whether the new value is saved. Choosing GPT-4
        // always returns false here. A premium user sees a confirmation dialog whose callback
        // saves the value itself through setValue. Anyone else sees the premium dialog and the old
        // value stays. Every other choice is accepted directly.
        gptPref.setOnPreferenceChangeListener((preference, newValue) ->
        {
            Log.d(TAG, "newValue:" + newValue);
            if (newValue.equals("GPT-4")) {
                if (BillUtils.INSTANCE.isPremiumUser(getContext())) {
                    DialogUtils.confirmForGpt4(getContext(), getLayoutInflater(), () -> {
                        gptPref.setValue("GPT-4");
                        return true;
                    });
                    return false;
                } else {
                    DialogUtils.showGpt4PremiumDialog((MainActivity) getActivity());
                    return false;
                }
            }
            return true;
        });

        ListPreference themePref = findPreference("pref_app_theme");
        themePref.setOnPreferenceChangeListener((preference, newValue) ->
        {
            Log.d(TAG, "newValue:" + newValue);
            // Change the app theme
            ThemeUtils.setTheme((String) newValue);
            return true;
        });

        final Preference sharePref = findPreference("pref_app_share");
        sharePref.setOnPreferenceClickListener(preference -> {
            ShareUtils.shareApp(getActivity()); return true;
        });

        final Preference feedbackPref = findPreference("pref_app_feedback");
        feedbackPref.setOnPreferenceClickListener(preference -> {
            FeedbackUtils.goFeedback(getActivity()); return true;
        });

        final Preference usagePref = findPreference("pref_usage");
        usagePref.setOnPreferenceClickListener(preference -> {
            ((MainActivity) getActivity()).showUsageFrag(); return true;
        });

        // Both rows are refreshed on every view creation, so they reflect login or purchase
        // changes made while the screen was away.
        updateLoginStatus();
        updatePremiumStatus();
        if (showLogin) {
            ((MainActivity) getActivity()).onLoggedIn();
        }
    }

    /**
     * Builds a signed request for the portal's login page and opens it in a browser. The access
     * token, the current date and the header from Keys are joined into one string. That string is
     * Base64-encoded, stripped of line breaks and URL-encoded into the auth parameter. Any
     * exception, including having no app to handle the intent, is only printed.
     */
    public void openProfile() {
        try {
            String accessToken = CfManager.getInstance().getPrefValue("PREF_ACCESS_TOKEN", "");
            // Locale.US keeps day and month names in English whatever the device language. The
            // same string is used both to compute the header and in the payload.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
            String reqDate = formatter.format(new Date());

            // When no token is stored, the empty string default is passed in its place.
            String authHeader = Keys.getInstance().getAuthHeader("POST", "login.html", accessToken, reqDate);

            String keys = accessToken + reqDate + authHeader;
            Log.d(TAG, "length:" + keys.length());

            // Base64.DEFAULT wraps lines every 76 characters. The newlines are removed and the
            // value is escaped so it fits in a single query parameter.
            String encodedKeys = Base64.encodeToString(keys.getBytes(), Base64.DEFAULT).replace("\n", "");
            String profileUrl = "https://web-portal.example/login.html?auth=" + Uri.encode(encodedKeys);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(profileUrl));
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting both stored values to null forgets the name and token. MainActivity is told
     * afterwards so it can react to the logout.
     */
    private void logOut() {
        CfManager.getInstance().setPrefValue("PREF_NAME", null);
        CfManager.getInstance().setPrefValue("PREF_ACCESS_TOKEN", null);
        ((MainActivity) getActivity()).onLogout();
    }

    /**
     * When logged in, the row title shows the stored name; otherwise it shows a login prompt. The
     * null check skips the update when the preference is not in the tree.
     */
    public void updateLoginStatus() {
        boolean isLogin = AppUtils.isUserLogin();
        Log.d(TAG, "updateLoginStatus() isLogin:" + isLogin);

        final Preference loginPref = findPreference("pref_login");
        if (loginPref != null) {
            if (isLogin) {
                String name = CfManager.getInstance().getPrefValue("PREF_NAME", "");
                loginPref.setTitle(name);
                loginPref.setSummary("Logged in");
            } else {
                loginPref.setTitle("Login with Google");
                loginPref.setSummary("Login to sync your conversations on web.");
            }
        }
    }

    /**
     * Same pattern as the login row. The title stays "Premium" in both states, and only the
     * summary changes.
     */
    private void updatePremiumStatus() {
        boolean isPremium = BillUtils.INSTANCE.isPremiumUser(getContext());
        Log.d(TAG, "updatePremiumStatus() isPremium:" + isPremium);

        final Preference premiumPref = findPreference("pref_premium");
        if (premiumPref != null) {
            if (isPremium) {
                premiumPref.setTitle("Premium");
                premiumPref.setSummary("You are a premium user.");
            } else {
                premiumPref.setTitle("Premium");
                premiumPref.setSummary("Subscribe to unlock premium features.");
            }
        }
    }
}
