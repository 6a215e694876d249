/*
 * Screen tests built on ScreenTestSupport's started activity. They cover the default-model list
 * refusing GPT-4 without premium, the feedback row's email chooser, and the usage screen's counts
 * before and after a refresh. They also cover the rating bar, which shows on a later start after
 * the fourth API call. Rows are tapped through the settings RecyclerView rather than
 * Preference.performClick, so each row's own click path runs. The refresh test sets a system
 * property around the click and clears it in finally, so later tests see the default quota.
 */
package chat.myassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.utils.CfManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, the usage screen and the rating bar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUsageAndRatingTest extends ScreenTestSupport {

    /**
     * Goes through onOptionsItemSelected with the menu item, which optionsItem has first asserted
     * is visible.
     */
    private SettingsFragment openSettings() {
        activity.onOptionsItemSelected(optionsItem(R.id.menu_settings));
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settingsFrag");
    }

    /** Scrolls to the row of the preference in the settings list and taps it. */
    private static void tapRow(PreferenceFragmentCompat settings, String key) {
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void settingsRefuseGpt4SendFeedbackAndOpenUsage() throws Exception {
        startApp();
        SettingsFragment settings = openSettings();
        tapRow(settings, "pref_default_gpt");
        // Picking the second entry brings up a dialog titled "GPT4 Premium", and both the
        // preference and the stored value stay "GPT-3".
        latestDialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("GPT4 Premium", title(latestDialog()));
        assertEquals("GPT-3", ((ListPreference) settings.findPreference("pref_default_gpt")).getValue());
        assertEquals("GPT-3", CfManager.getInstance().getPrefValue("pref_default_gpt", ""));

        tapRow(settings, "pref_app_feedback");
        // The feedback row starts a chooser wrapping an ACTION_SEND email intent with type
        // message/rfc822 and one recipient.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"feedback@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        tapRow(settings, "pref_usage");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("usageFrag").getView());
    }

    @Test
    public void usageShowsLimitAndCountsAndRefreshRedraws() throws Exception {
        startApp();
        // One question is asked before the usage screen opens, so the count of use in the last 24
        // hours reads 1.
        ask(view("f0"), "Count me");
        tapRow(openSettings(), "pref_usage");
        View usage = view("usageFrag");
        assertEquals("Daily chat limit: 3\nUsed in the last 24 hours: 1", text(usage, R.id.daily_chat_limit_tv));
        // Values are compared after trim(), so only whitespace around the row text is ignored.
        assertEquals("3 / 3", text(usage, R.id.basic_tv).trim());
        assertEquals("0 / 3", text(usage, R.id.login_tv).trim());
        assertEquals("0 / 2 Per Refer", text(usage, R.id.invite_tv).trim());
        assertEquals("0 / 50", text(usage, R.id.premium_tv).trim());

        View refresh = usage.findViewById(R.id.usage_refresh_btn);
        // The property raises the basic chat quota to 5 for the refresh; the button is disabled
        // while the refresh runs, and the wait ends when it is enabled again.
        System.setProperty("backend.quota.basicChat", "5");
        try {
            refresh.performClick();
            assertFalse(refresh.isEnabled());
            waitFor(refresh::isEnabled);
        } finally {
            System.clearProperty("backend.quota.basicChat");
        }
        assertEquals("Daily chat limit: 5\nUsed in the last 24 hours: 1", text(usage, R.id.daily_chat_limit_tv));
        assertEquals("5 / 5", text(usage, R.id.basic_tv).trim());
    }

    @Test
    public void ratingBarAfterFourthCallAsksForStoreOrEmail() throws Exception {
        // A stored count of 3 keeps the rating group hidden on this start, and one more call
        // brings the count to 4.
        CfManager.getInstance().setPrefValue("PREF_API_CALL_COUNT", 3);
        startApp();
        assertEquals(View.GONE, view("f0").findViewById(R.id.rating_grp).getVisibility());
        ask(view("f0"), "One more call");
        assertEquals(4, CfManager.getInstance().getPrefValue("PREF_API_CALL_COUNT", 0));

        // A fresh start is used to read the page after the count reached 4, and the rating group
        // is now visible.
        startApp();
        View page = view("f0");
        assertEquals(View.VISIBLE, page.findViewById(R.id.rating_grp).getVisibility());
        RatingBar stars = page.findViewById(R.id.rating_rb);
        // Setting 3 and then pressing D-pad right moves the rating to 4 through the key path; a
        // rating of 4 asks for five stars.
        stars.setRating(3);
        stars.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(4f, stars.getRating(), 0f);
        assertEquals("Would you please give us 5 stars?", text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        confirm();
        // Confirming opens an ACTION_VIEW store intent for the app's package and raises
        // PREF_RATING_COUNT from 0 to 1.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=chat.myassistant", store.getDataString());
        assertEquals(1, CfManager.getInstance().getPrefValue("PREF_RATING_COUNT", 0));

        // D-pad left lowers the rating from 4 to 3, which asks for email feedback instead;
        // confirming opens an email chooser and the count becomes 2.
        stars.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("Would you please give us feedback through Email?",
                text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        confirm();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals(2, CfManager.getInstance().getPrefValue("PREF_RATING_COUNT", 0));
    }
}
