/*
 * Checks the invite flow both ways against the backend that the shared test base runs. A view
 * intent carrying an invite link stores its source as the referrer, and the app's sync then
 * reports that referrer to the backend. The usage screen builds this installation's own link, then
 * copies it to the clipboard and shares it.
 */
package chat.myassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import chat.myassistant.utils.AppConstants;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Opening the app through an invite link, and the usage screen's invitation link. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends AppTestSupport {

    /** How many installations the backend counts as invited by this one. */
    private static int invitedBy(String installationId) {
        // Sends a sync as that installation and reads refer_count from the reply. Checked
        // exceptions are rethrown as AssertionError so the call fits in a waitFor condition.
        try {
            return HttpUtils.callHttpPost(AppConstants.PATH_SYNC, installationId,
                    "{\"source\":\"" + installationId + "\"}").getInt("refer_count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void inviteLinkStoresReferrerAndUsageOffersOwnLink() throws Exception {
        // The inner link carries source=abc and is encoded into the outer link's link parameter,
        // which is where the app reads it.
        Uri link = Uri.parse("https://links.example/?link=" + Uri.encode("https://app.example/invite.html?source=abc")
                + "&apn=chat.myassistant&amv=26");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link))
                .setup().get();
        waitFor(() -> "abc".equals(CfManager.getInstance().getPrefValue(CfManager.PREF_REFERRER, null)));
        // The sync told the backend, which now credits the inviter.
        waitFor(() -> invitedBy("abc") == 1);

        activity.showUsageFrag();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("usageFrag") != null);
        activity.getSupportFragmentManager().findFragmentByTag("usageFrag").getView()
                .findViewById(R.id.invite_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String url = activity.getInvitationUrl();
        // The app's own invitation link carries its installation id as the source, in the same
        // inner-link form the test opened with.
        assertEquals("https://app.example/invite.html?source=" + activity.getInstallationId(),
                Uri.parse(url).getQueryParameter("link"));
        assertTrue(((TextView) dialog.findViewById(R.id.share_url_tv)).getText().toString().endsWith(url));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The share is started asynchronously after the click, so the test waits before reading
        // the clipboard and the started chooser.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
