/*
 * Covers the image page, the fragment tagged f1 that is reached through the second tab. A sample
 * prompt is tapped, which fills the question field and sends it. The tests then check the picture
 * the backend returns, its stored DbManager record, the file the record points at, and the history
 * list built from those records. Image quotas come from the first sync, so a test that needs more
 * images sets the backend property around startApp only.
 */
package chat.myassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import chat.myassistant.db.DbManager;
import chat.myassistant.model.Image;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Generating an image, its actions and the image history. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest extends ScreenTestSupport {

    private View page;

    /**
     * Selecting the tab creates the page fragment. The looper has to run before the fragment
     * tagged f1 can be looked up.
     */
    private void openImageTab() {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        page = view("f1");
    }

    /** Taps the sample prompt at that position, sends it and waits for the result. */
    private String generate(int samplePosition) throws Exception {
        ListView samples = page.findViewById(R.id.prompts_lv);
        samples.performItemClick(samples.getChildAt(samplePosition), samplePosition, samplePosition);
        String prompt = text(page, R.id.question_et);
        send(page);
        return prompt;
    }

    private static boolean hasBitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    @Test
    public void generatedImageIsShownSavedAndCanBeCopiedAndShared() throws Exception {
        startApp();
        openImageTab();
        String prompt = generate(0);
        assertEquals("A red fox sitting in a snowy forest at sunrise", prompt);

        ImageView result = page.findViewById(R.id.result_iv);
        assertEquals(View.VISIBLE, result.getVisibility());
        // The backend's picture is 256 pixels wide, and both the shown bitmap and the saved file
        // are expected to have that width.
        assertEquals(256, ((BitmapDrawable) result.getDrawable()).getBitmap().getWidth());
        assertEquals(prompt, text(page, R.id.prompt_tv));
        List<Image> saved = DbManager.getInstance().getImages(-1);
        assertEquals(1, saved.size());
        assertEquals(prompt, saved.get(0).getPrompt());
        try (InputStream file = activity.getContentResolver().openInputStream(Uri.parse(saved.get(0).getPath()))) {
            assertEquals(256, BitmapFactory.decodeStream(file).getWidth());
        }

        chooseFromContextMenu(result, R.id.copy_prompt);
        assertEquals(prompt, clipboardText());
        // Sharing starts a chooser that wraps an ACTION_SEND whose stream is the saved file's uri.
        chooseFromContextMenu(result, R.id.share_image);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(saved.get(0).getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back returns to the sample list and hides the result and its prompt.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.prompts_lv).getVisibility());
        assertEquals(View.GONE, result.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.prompt_tv).getVisibility());
    }

    @Test
    public void imageHistoryShowsPromptsWithThumbnailsAndDeletesOne() throws Exception {
        // The quota is read in the first sync during startApp, so the property is only needed
        // until that returns. It allows the two generations below.
        System.setProperty("backend.quota.basicImage", "2");
        try {
            startApp();
        } finally {
            System.clearProperty("backend.quota.basicImage");
        }
        openImageTab();
        String first = generate(0);
        activity.onBackPressed();
        idle();
        String second = generate(1);
        activity.onBackPressed();
        idle();

        // A record with no file path, dated at the epoch so that it sorts after both real images
        // in the history.
        Image noFile = new Image();
        noFile.setPrompt("A picture that was not kept");
        noFile.setStatus(2);
        noFile.setCreatedOn(new Date(0));
        DbManager.getInstance().persistImage(noFile);

        activity.onOptionsItemSelected(optionsItem(R.id.menu_history));
        idle();
        ListView rows = view("historyImageFrag").findViewById(R.id.image_history_lv);
        assertEquals(3, rows.getCount());
        assertEquals(second, text(rows.getChildAt(0), R.id.image_tv));
        assertEquals(first, text(rows.getChildAt(1), R.id.image_tv));
        // Thumbnails are loaded in the background, so the test waits until both rows hold a
        // bitmap.
        waitFor(() -> hasBitmap(rows.getChildAt(0).findViewById(R.id.ai_tv))
                && hasBitmap(rows.getChildAt(1).findViewById(R.id.ai_tv)));
        // A row recycled for the entry without a stored picture shows none.
        View recycled = rows.getAdapter().getView(2, rows.getChildAt(1), rows);
        assertNull(((ImageView) recycled.findViewById(R.id.ai_tv)).getDrawable());

        // Deleting the newest row leaves the first image and the record without a file, and the
        // first image comes first.
        chooseFromContextMenu(rows.getChildAt(0), R.id.delete_image);
        confirm();
        assertEquals(2, rows.getCount());
        List<Image> saved = DbManager.getInstance().getImages(-1);
        assertEquals(2, saved.size());
        assertEquals(first, saved.get(0).getPrompt());
    }
}
