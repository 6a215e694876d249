/*
 * Exercises the chat's share action end to end. After two questions, the toolbar share item's
 * dialog is used with the public-link, PDF and image choices in turn. The link is checked by
 * fetching the shared page from the server and finding both questions in it. The PDF and JPEG are
 * read back from the content URI placed as EXTRA_STREAM in a chooser's SEND intent. A separate
 * test forces Build.VERSION.SDK_INT to P around FileUtils.insert, restores it in finally, and
 * inspects the recorded media-store insert.
 */
package chat.myassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.db.DbManager;
import chat.myassistant.utils.FileUtils;
import chat.myassistant.utils.HttpUtils;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The chat's share menu item as a public link, a PDF and an image. */
@RunWith(RobolectricTestRunner.class)
public class ShareChatTest extends AppTestSupport {


    /**
     * Waits on the stored conversation count rather than on the UI, so answered must be the
     * running total, 1 and then 2, after each question.
     */
    private void ask(View page, String question, int answered) throws Exception {
        ((EditText) page.findViewById(R.id.question_et)).setText(question);
        page.findViewById(R.id.send_btn).performClick();
        waitFor(() -> DbManager.getInstance().getConversations(-1L, -1, true).size() == answered);
    }

    /** Taps the toolbar's share item, picks the choice and confirms. */
    private void share(int choice) {
        // The share item must be visible before it is fired, and its dialog is then the latest one
        // shown.
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_share).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        // The chosen radio button is checked directly and then the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(choice)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits for an activity start, unwraps the chooser, checks the SEND intent's MIME type and
     * returns its stream URI.
     */
    private Uri sharedUri(String mime) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mime, send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void chatIsSharedAsLinkPdfAndImage() throws Exception {
        // The start's sync brings the server's quota of three chats a day.
        startApp();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f0").getView();
        ask(page, "What is a tide pool?", 1);
        ask(page, "Which animals live there?", 2);

        // The dialog shown before sharing is remembered, so the wait below can detect the link
        // dialog as a new one.
        Dialog shareDialog = ShadowDialog.getLatestDialog();
        share(R.id.public_rb);
        waitFor(() -> ShadowDialog.getLatestDialog() != shareDialog);
        TextView urlTv = ShadowDialog.getLatestDialog().findViewById(R.id.share_url_tv);
        // The pattern captures the word characters between share/view/ and .html, and that id
        // rebuilds the page URL on the server.
        Matcher link = Pattern.compile("share/view/(\\w+)\\.html").matcher(urlTv.getText());
        assertTrue(urlTv.getText().toString(), link.find());
        String shared = HttpUtils.callHttpGet(server.baseUrl() + "share/view/" + link.group(1) + ".html");
        assertTrue(shared, shared.contains("What is a tide pool?") && shared.contains("Which animals live there?"));

        share(R.id.pdf_rb);
        // PDFBox on Android needs its resources initialised before a document is loaded or its
        // text is stripped.
        PDFBoxResourceLoader.init(activity);
        Uri pdfUri = sharedUri("application/pdf");
        try (InputStream in = activity.getContentResolver().openInputStream(pdfUri);
             PDDocument pdf = PDDocument.load(in)) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("What is a tide pool?"));
            // With two turns, the PDF's count of earlier turns reads 1.
            assertTrue(text, text.contains("Which animals live there?") && text.contains("Earlier turns in this conversation: 1."));
        }

        share(R.id.image_rb);
        Bitmap image;
        try (InputStream in = activity.getContentResolver().openInputStream(sharedUri("image/jpeg"))) {
            image = BitmapFactory.decodeStream(in);
        }
        assertNotNull(image);
        // The image spans the chat list's width and is taller than either of its two rows, which
        // shows both turns were drawn into it.
        RecyclerView chat = page.findViewById(R.id.content_rv);
        assertEquals(2, chat.getChildCount());
        assertEquals(chat.getWidth(), image.getWidth());
        assertTrue(image.getHeight() + " vs " + chat.getChildAt(1).getHeight(),
                image.getHeight() > Math.max(chat.getChildAt(0).getHeight(), chat.getChildAt(1).getHeight()));
    }

    @Test
    public void pdfBelowAndroidQIsSavedWithoutRelativePath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File pdf = new File(context.getFilesDir(), "share.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        // SDK_INT is saved and restored in finally, so the forced value does not reach later
        // tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            FileUtils.insert(context, pdf);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The column only exists from Android Q: an older media store refuses the insert.
        ShadowContentResolver.InsertStatement insert = shadowOf(context.getContentResolver()).getInsertStatements().get(0);
        // On P the insert targets the external files collection and carries no RELATIVE_PATH
        // value.
        assertEquals(MediaStore.Files.getContentUri("external"), insert.getUri());
        assertFalse(insert.getContentValues().containsKey(MediaStore.MediaColumns.RELATIVE_PATH));
    }
}
