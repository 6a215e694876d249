package chat.myassistant;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

/** What the screen tests share: the started app, its pages and overlays, menus, dialogs, clipboard. */
abstract class ScreenTestSupport extends AppTestSupport {
    /** Runs pending work and the next frames, so new views are laid out. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The view of a pager page ("f0" chat, "f1" image) or of an overlay, by its tag. */
    protected View view(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /** Types the question on a page, taps send and waits until the answer is handled. */
    protected static void ask(View page, String question) throws Exception {
        ((EditText) page.findViewById(R.id.question_et)).setText(question);
        send(page);
    }

    protected static void send(View page) throws Exception {
        page.findViewById(R.id.send_btn).performClick();
        waitFor(() -> page.findViewById(R.id.question_et).isEnabled());
        idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The options-menu item, which must be shown. */
    protected MenuItem optionsItem(int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue(item.isVisible());
        return item;
    }

    /** Long-presses the view and picks the item from the context menu that opens. */
    protected static void chooseFromContextMenu(View target, int itemId) {
        assertTrue(target.performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Taps the positive button (Yes, OK, ...) of the latest dialog. */
    protected static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected String clipboardText() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
