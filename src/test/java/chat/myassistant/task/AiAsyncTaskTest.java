/*
 * Drives the chat page through its send button and checks what reaches the local database and the
 * UI: a stored answer with status 2 that counts earlier turns, a quota dialog that stores nothing,
 * a status 1 row with an error toast when the server can't be reached, and chat totals that grow
 * after sync and login. Each test starts the app, types into question_et, clicks send_btn, then
 * polls with waitFor because the reply arrives off the test thread. storedStatuses reads the raw
 * table so that rows of every status are counted.
 */
package chat.myassistant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import chat.myassistant.AiFragment;
import chat.myassistant.AppTestSupport;
import chat.myassistant.R;
import chat.myassistant.db.DbManager;
import chat.myassistant.model.Conversation;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.CountUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AiAsyncTaskTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Switches the ViewPager2 without animation, then finds the page's fragment by the tag "f" +
     * position, which FragmentStateAdapter gives a page whose item id equals its position.
     */
    private AiFragment startOnPage(int position) throws Exception {
        startApp();
        ((ViewPager2) activity.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        return (AiFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    private static void ask(AiFragment fragment, String text) {
        View view = fragment.getView();
        ((TextView) view.findViewById(R.id.question_et)).setText(text);
        view.findViewById(R.id.send_btn).performClick();
    }

    /**
     * Passes -1, -1 and true as they stand; the tests use the list size as the number of questions
     * that got an answer.
     */
    private static List<Conversation> answered() {
        return DbManager.getInstance().getConversations(-1, -1, true);
    }

    /** Status of every stored conversation row, whatever its status. */
    private List<Integer> storedStatuses() {
        List<Integer> statuses = new ArrayList<>();
        // Opens the app's database file read-only, without going through DbManager, so rows of any
        // status show up; closing it in finally keeps a failed query from leaving it open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("chatassistant.sql").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT status FROM conversation ORDER BY id", null)) {
            while (cursor.moveToNext()) statuses.add(cursor.getInt(0));
        } finally {
            db.close();
        }
        return statuses;
    }

    @Test
    public void chatStoresAnswerAndSendsEarlierTurns() throws Exception {
        AiFragment chat = startOnPage(0);
        ask(chat, "hi");
        waitFor(() -> answered().size() == 1);
        Conversation first = answered().get(0);
        assertEquals(2, first.getStatus());
        // The answer names engine and aid, repeats the question and counts earlier turns as (parts
        // - 1) / 2: the first question is sent alone, one part, so 0.
        assertEquals("**gpt-3** (character 0) answering: hi\n\nEarlier turns in this conversation: 0.",
                first.getAnswer());
        assertTrue(first.getRemoteId() > 0);

        ask(chat, "and then?");
        waitFor(() -> answered().size() == 2);
        Conversation second = answered().get(1);
        assertEquals(first.getGroupId(), second.getGroupId());
        // The second send carries Q1|A1|Q2, three parts, so (3 - 1) / 2 = 1 earlier turn; the
        // shared group id shows it joined the first conversation.
        assertTrue(second.getAnswer(), second.getAnswer().endsWith("answering: and then?\n\nEarlier turns in this conversation: 1."));
    }

    @Test
    public void overQuotaDoesNotCallServer() throws Exception {
        AiFragment chat = startOnPage(0);
        // Fills today's quota with answered rows dated now, so the next question is one over the
        // limit.
        int max = CountUtils.getTotalChatCount(app);
        for (int i = 0; i < max; i++) {
            Conversation c = new Conversation();
            c.setStatus(2);
            c.setCreatedOn(new Date());
            DbManager.getInstance().persistConversation(c);
        }
        ask(chat, "one more");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("You can use up to " + max + " times per day."));
        // nothing stored for the refused question: no pending row, no answer
        assertEquals(max, storedStatuses().size());
        // No toast either: a refusal shows the dialog, not the server error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCallMarksStatus1() throws Exception {
        AiFragment chat = startOnPage(0);
        int closedPort;
        // Binding port 0 yields a free port; closing the socket right away leaves nothing
        // listening there, so the call is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("myassistant.base.url", "http://127.0.0.1:" + closedPort + "/");
        try {
            ask(chat, "hi");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Restored in finally so later tests reach the running server even if waitFor throws.
            System.setProperty("myassistant.base.url", server.baseUrl());
        }
        assertEquals("Error to call server, please try again later.", ShadowToast.getTextOfLatestToast());
        List<Integer> expected = new ArrayList<>();
        expected.add(1);
        // The question keeps exactly one row, marked 1, with no answer row added.
        assertEquals(expected, storedStatuses());
    }

    @Test
    public void syncSetsTotalsAndLoginAddsAward() throws Exception {
        // 1 before any sync; 3 after startApp, matching the basicChat quota the server sends.
        assertEquals(1, CountUtils.getTotalChatCount(app));
        startApp();
        assertEquals(3, CountUtils.getTotalChatCount(app));

        // Cleared so waitFor can tell when the sync started by login has stored fresh counts.
        CountUtils.countJson = null;
        activity.onLoginTaskCompleted(new JSONObject().put("name", "Ann").put("access_token", "token-1"));
        assertEquals("token-1", CfManager.getInstance().getPrefValue(CfManager.PREF_ACCESS_TOKEN, ""));
        waitFor(() -> CountUtils.countJson != null);
        // Login adds the loginChat quota, 3, on top of the basic 3.
        assertEquals(3 + 3, CountUtils.getTotalChatCount(app));
    }
}
