/*
 * Checks that AppUtils parses the app's bundled raw files into model lists: four AI characters,
 * three prompt categories each holding its own questions, and five image prompts kept in file
 * order. The assertions pin sizes plus the first and last entries, so any edit to those resource
 * files must be matched by new expected values here. Robolectric supplies the application context
 * that the readers open resources through.
 */
package chat.myassistant.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import chat.myassistant.AppTestSupport;
import chat.myassistant.model.AiCharacter;
import chat.myassistant.model.Prompt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest extends AppTestSupport {

    @Test
    public void readsTheRawFiles() {
        Context context = RuntimeEnvironment.getApplication();

        List<AiCharacter> characters = AppUtils.readAiCharacters(context);
        assertEquals(4, characters.size());
        // The aid matches the list index at both ends, 0 first and 3 last.
        assertEquals(0, characters.get(0).getAid());
        assertEquals("AI Assistant", characters.get(0).getName());
        assertEquals("Answers any question.", characters.get(0).getDescription());
        assertEquals(3, characters.get(3).getAid());
        assertEquals("Travel Guide", characters.get(3).getName());

        List<Prompt> prompts = AppUtils.readChatPrompts(context);
        assertEquals(3, prompts.size());
        assertEquals("Writing", prompts.get(0).getCategory());
        assertEquals("Drafts for emails, posts and letters", prompts.get(0).getDescription());
        // The first category holds three questions, read in file order.
        assertEquals(3, prompts.get(0).getQuestions().size());
        assertEquals("Write a polite email asking my manager for a day off next Friday.",
                prompts.get(0).getQuestions().get(0));
        assertEquals("Coding", prompts.get(2).getCategory());
        assertEquals("How do I reverse a list in Java?", prompts.get(2).getQuestions().get(2));

        List<String> imagePrompts = AppUtils.readImagePrompts(context);
        assertEquals(5, imagePrompts.size());
        assertEquals("A red fox sitting in a snowy forest at sunrise", imagePrompts.get(0));
        assertEquals("A bowl of fresh fruit on a wooden table, watercolor", imagePrompts.get(4));
    }
}
