/*
 * Drives the chat page end to end under Robolectric: each test starts the app, works the fragment
 * tagged f0 through its views, and checks what is shown, stored through DbManager and started as
 * an intent. Answers come from the backend that the shared test base starts for the class, and it
 * echoes the engine and question. So assertions can match text such as "gpt-3 (character 0)
 * answering: ...". Backend behaviour is switched per test through system properties, which are
 * cleared in finally blocks so later tests in the same JVM see the defaults.
 */
package chat.myassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.db.DbManager;
import chat.myassistant.model.Conversation;

import io.noties.markwon.core.spans.StrongEmphasisSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Asking, engine, prompts, voice, chat items and chat history. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ScreenTestSupport {

    /**
     * The chat fragment's view, looked up once the app is running. The row helpers and most
     * assertions read from it.
     */
    private View page;

    @Override
    protected void startApp() throws Exception {
        // The page is looked up only after the base start has built the activity and waited for
        // the first sync; before that the fragment may not exist.
        super.startApp();
        page = view("f0");
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers must
     * let the looper run after a change before reading a row.
     */
    private View row(int position) {
        return ((RecyclerView) page.findViewById(R.id.content_rv)).findViewHolderForAdapterPosition(position).itemView;
    }

    private int rowCount() {
        return ((RecyclerView) page.findViewById(R.id.content_rv)).getAdapter().getItemCount();
    }

    /**
     * With -1 the tests read every conversation asked so far; with a group id, only that group's
     * conversations.
     */
    private static List<Conversation> stored(int groupId) {
        return DbManager.getInstance().getConversations(-1, groupId, false);
    }

    @Test
    public void askShowsMarkdownAnswerAndStoresIt() throws Exception {
        startApp();
        ((EditText) page.findViewById(R.id.question_et)).setText("   ");
        page.findViewById(R.id.send_btn).performClick();
        assertEquals("Please enter your question", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowCount());

        ask(page, "What is a tide pool?");
        CharSequence answer = ((TextView) row(0).findViewById(R.id.answer_tv)).getText();
        // The stored answer begins with bold markdown, "**gpt-3**". Once rendered the asterisks
        // are gone, so the strong span covers characters 0 to 5, the five letters of "gpt-3".
        assertTrue(answer.toString().startsWith("gpt-3 (character 0) answering: What is a tide pool?"));
        assertEquals(1, ((Spanned) answer).getSpans(0, 5, StrongEmphasisSpan.class).length);
        assertEquals(1, stored(-1).size());
    }

    @Test
    public void oldAppVersionOpensUpdateDialog() throws Exception {
        startApp();
        // Set only around this one ask. The finally block clears it even if the ask fails, so no
        // other test sees the raised minimum version.
        System.setProperty("backend.minAppVersion", "99");
        try {
            ask(page, "Is anyone there now?");
        } finally {
            System.clearProperty("backend.minAppVersion");
        }
        assertEquals("New version available", title(latestDialog()));
        confirm();
        // Confirming the update dialog opens the app's store page. The question is not answered,
        // so nothing is stored.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=chat.myassistant", store.getDataString());
        assertTrue(stored(-1).isEmpty());
    }

    @Test
    public void gpt4ForNonPremiumUserOpensPremiumDialogAndFallsBackToGpt3() throws Exception {
        startApp();
        Spinner engine = page.findViewById(R.id.engine_tv);
        engine.setSelection(1);
        // Spinner selection callbacks are posted to the main looper, so the premium dialog and the
        // reset to position 0 only appear after idling.
        idle();
        assertEquals("GPT4 Premium", title(latestDialog()));
        assertEquals(0, engine.getSelectedItemPosition());

        ask(page, "Which engine answers?");
        // After the fallback the question is answered by gpt-3, which the backend puts in bold at
        // the start of the answer.
        assertTrue(stored(-1).get(0).getAnswer().startsWith("**gpt-3**"));
    }

    @Test
    public void promptCategoryListFillsTheQuestionAndCloses() throws Exception {
        startApp();
        RecyclerView categories = page.findViewById(R.id.prompts_rv);
        categories.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.category_tv).performClick();
        idle();
        View list = view("promptListFrag");
        assertEquals("Learning", text(list, R.id.title_tv));
        ListView questions = list.findViewById(R.id.prompts_lv);
        assertEquals(3, questions.getCount());

        // Tapping the second of the three "Learning" prompts copies it into the question field and
        // removes the prompt list fragment.
        questions.performItemClick(questions.getChildAt(1), 1, 1);
        idle();
        assertEquals("What is the difference between weather and climate?", text(page, R.id.question_et));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("promptListFrag"));
    }

    @Test
    public void voiceInputAsksPermissionThenJoinsPartialResultsIntoTheQuestion() throws Exception {
        startApp();
        View speakPanel = page.findViewById(R.id.speak_grp);
        // Without RECORD_AUDIO the first tap only requests the permission, and the speech panel
        // stays hidden.
        page.findViewById(R.id.speak_btn).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, speakPanel.getVisibility());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.findViewById(R.id.speak_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, speakPanel.getVisibility());
        // The recognizer is read from the fragment's field, and its listener from the shadow's
        // state, so the test can feed speech events directly.
        SpeechRecognizer recognizer = ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentByTag("f0"), "speechRecognizer");
        Object state = ReflectionHelpers.callInstanceMethod(shadowOf(recognizer), "getState");
        RecognitionListener listener = ReflectionHelpers.getField(state, "recognitionListener");
        // Each onBeginningOfSpeech starts a new segment, and later partial results in a segment
        // replace the earlier ones. The segments are then joined with ", ". Here "hello" and then
        // "how are" replaced by "how are you" give "hello, how are you".
        listener.onBeginningOfSpeech();
        listener.onPartialResults(results("hello"));
        listener.onBeginningOfSpeech();
        listener.onPartialResults(results("how are"));
        listener.onPartialResults(results("how are you"));
        assertEquals("hello, how are you", text(page, R.id.speak_tv));

        // Closing the panel hides it and moves the recognized text into the question field.
        page.findViewById(R.id.speak_off_ib).performClick();
        assertEquals(View.GONE, speakPanel.getVisibility());
        assertEquals("hello, how are you", text(page, R.id.question_et));

        // Closing the page releases its recognizer.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentByTag("f0")).commitNow();
        // commitNow removes the fragment at once, so its destroy callbacks have run before the
        // recognizer is checked.
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    /**
     * Builds a result bundle in the shape a SpeechRecognizer delivers: a one-item list under
     * RESULTS_RECOGNITION.
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    @Test
    public void chatItemOpensDetailCopiesAndDeletes() throws Exception {
        startApp();
        ask(page, "Name a tide pool animal");
        Conversation asked = stored(-1).get(0);
        row(0).performClick();
        idle();
        View detail = view("detailChatFrag");
        assertEquals("Name a tide pool animal", text(detail, R.id.question_tv));
        assertTrue(text(detail, R.id.answer_tv).startsWith("gpt-3 (character 0) answering: Name a tide pool animal"));

        chooseFromContextMenu(detail.findViewById(R.id.answer_tv), R.id.copy_both);
        // copy_both puts the question, a blank line and the stored answer on the clipboard.
        assertEquals("Name a tide pool animal\n\n" + asked.getAnswer(), clipboardText());

        // Back closes the detail page and returns to the chat list, where the row's own context
        // menu deletes the conversation after confirmation.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("detailChatFrag"));
        chooseFromContextMenu(row(0), R.id.delete_conversation);
        confirm();
        assertEquals(0, rowCount());
        assertTrue(stored(-1).isEmpty());
    }

    @Test
    public void historyShowsOneRowPerGroupReopensAndDeletesAGroup() throws Exception {
        startApp();
        ask(page, "First question");
        ask(page, "Second question");
        // The first two questions share one group. Pressing back leaves the chat so that the third
        // question starts another group.
        int firstGroup = stored(-1).get(0).getGroupId();
        activity.onBackPressed();
        ask(page, "Third question");
        activity.onBackPressed();
        idle();

        activity.onOptionsItemSelected(optionsItem(R.id.menu_history));
        idle();
        ListView rows = view("historyChatFrag").findViewById(R.id.chat_history_lv);
        // History has one row per group, newest first, and a row shows its group's latest
        // question: "Third question", then "Second question".
        assertEquals(2, rows.getCount());
        View newest = rows.getChildAt(0);
        assertEquals("Third question", text(newest, R.id.question_tv));
        assertTrue(text(newest, R.id.answer_tv).contains("Third question"));
        assertFalse(text(newest, R.id.datetime_tv).isEmpty());
        assertEquals("Second question", text(rows.getChildAt(1), R.id.question_tv));

        // Opening a history row closes the history and reloads that group's two conversations into
        // the chat list.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("historyChatFrag"));
        assertEquals(2, rowCount());

        activity.onBackPressed();
        idle();
        rows = view("historyChatFrag").findViewById(R.id.chat_history_lv);
        // A long press on the newest group asks for confirmation and deletes only that group. The
        // first group's two conversations stay stored.
        assertTrue(rows.getChildAt(0).performLongClick());
        confirm();
        assertEquals(1, rows.getCount());
        assertEquals(1, DbManager.getInstance().getHistoryConversations().size());
        assertEquals(2, stored(firstGroup).size());
    }
}
