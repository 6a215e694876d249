/*
 * Drives MainActivity under Robolectric to check three things: what a fresh start shows, that the
 * banner depends on the premium flag, and that picking an AI character updates the chat page, the
 * stored preference and the sent question. Each test builds and sets up its own activity. The chat
 * page is reached through the pager fragment tagged "f0". The character test waits on
 * fragment-manager state between steps because the overlay opens and closes through fragment
 * transactions. It then builds a second activity to see the stored choice read back on a new
 * start.
 */
package chat.myassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.db.DbManager;
import chat.myassistant.model.Conversation;
import chat.myassistant.utils.CfManager;

import com.aldalio.module.iap.utils.BillUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, the banner and the AI character, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * The chat page is the pager's first fragment, found by the tag "f0", so the activity must
     * already be set up for the fragment and its view to exist.
     */
    private static View chatPage(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("f0").getView();
    }

    @Test
    public void startShowsTabsChatPageAndBanner() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // These singletons are expected to exist once the start has created the application
        // object.
        assertTrue(activity.getApplication() instanceof ChatApp);
        assertNotNull(DbManager.getInstance());
        assertNotNull(CfManager.getInstance());
        assertEquals("My Assistant", ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Chat", tabs.getTabAt(0).getText().toString());
        assertEquals("Image", tabs.getTabAt(1).getText().toString());

        View page = chatPage(activity);
        RecyclerView prompts = page.findViewById(R.id.prompts_rv);
        assertEquals(View.VISIBLE, prompts.getVisibility());
        // Three prompt categories are in the adapter, and child 0 is read directly, which relies
        // on setup() having laid the list out.
        assertEquals(3, prompts.getAdapter().getItemCount());
        TextView firstCategory = prompts.getChildAt(0).findViewById(R.id.category_tv);
        assertEquals("Writing", firstCategory.getText().toString());
        assertEquals("AI Assistant", ((TextView) page.findViewById(R.id.character_tv)).getText().toString());
        // The engine spinner starts on GPT-3 when nothing else is stored.
        assertEquals("GPT-3", ((Spinner) page.findViewById(R.id.engine_tv)).getSelectedItem().toString());

        // With no premium flag set, the banner container is visible and holds exactly one child,
        // an AdView.
        ViewGroup adv = activity.findViewById(R.id.adv_ll);
        assertEquals(View.VISIBLE, adv.getVisibility());
        assertEquals(1, adv.getChildCount());
        assertTrue(adv.getChildAt(0) instanceof AdView);
    }

    @Test
    public void premiumUserGetsNoBanner() {
        // The flag is set before the activity is built, because the banner container is only
        // checked right after setup.
        BillUtils.INSTANCE.setPremiumUser(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup adv = activity.findViewById(R.id.adv_ll);
        assertEquals(View.GONE, adv.getVisibility());
        assertEquals(0, adv.getChildCount());
    }

    @Test
    public void pickedCharacterIsShownSavedAndSent() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = chatPage(activity);
        // Tapping the character name opens an overlay fragment, and its arrival is awaited by its
        // tag "aiCharactersFrag".
        page.findViewById(R.id.character_tv).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("aiCharactersFrag") != null);

        View list = activity.getSupportFragmentManager().findFragmentByTag("aiCharactersFrag").getView();
        RecyclerView characters = list.findViewById(R.id.characters_rv);
        // Four characters are listed; the child at position 2 is the one whose id, 2, is expected
        // in the preference and the stored row below.
        assertEquals(4, characters.getAdapter().getItemCount());
        View teacher = characters.getChildAt(2);
        assertEquals("Teacher", ((TextView) teacher.findViewById(R.id.character_tv)).getText().toString());
        teacher.performClick();
        // An empty back stack means the overlay was popped after the pick.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);

        assertEquals("Teacher", ((TextView) page.findViewById(R.id.character_tv)).getText().toString());
        assertEquals(2, CfManager.getInstance().getPrefValue(CfManager.PREF_AI_CHARACTER_ID, 0));

        ((EditText) page.findViewById(R.id.question_et)).setText("Explain tides");
        page.findViewById(R.id.send_btn).performClick();
        // getConversations(-1L, -1, true) is used here as "any stored conversation", so the wait
        // ends once the answer has been persisted.
        waitFor(() -> !DbManager.getInstance().getConversations(-1L, -1, true).isEmpty());
        List<Conversation> stored = DbManager.getInstance().getConversations(-1L, -1, true);
        // The stored row carries character id 2 in aid, and the answer text mentions character 2,
        // which ties the reply to the id that was sent.
        assertEquals(2, stored.get(0).getAid());
        assertTrue(stored.get(0).getAnswer(), stored.get(0).getAnswer().contains("(character 2)"));

        // A new start restores the saved character.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Teacher", ((TextView) chatPage(again).findViewById(R.id.character_tv)).getText().toString());
    }
}
