/*
 * Checks how documents are read to text, uploaded and sent with a question, using files the tests
 * build themselves. The pdf and docx helpers write small files into the app cache. ContentUtils
 * reads them directly, and they also go through the chat page's upload flow. That flow is an
 * upload entry tap, a confirmation dialog, then a document picker, which pick answers with a
 * MediaStore Downloads row. Uploads run in the background, so the tests poll the chat row with
 * waitFor until the file size appears. The login state is the stored access token, which the tests
 * set directly.
 */
package chat.myassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.db.DbManager;
import chat.myassistant.model.Conversation;
import chat.myassistant.model.Document;
import chat.myassistant.task.UploadDocumentTask;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.ContentUtils;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Documents are read to text, uploaded from the chat page and sent with the next question. */
@RunWith(RobolectricTestRunner.class)
public class DocumentUploadTest extends AppTestSupport {

    /**
     * Writes a one-page PDF with the given text in 12-point Helvetica. The text starts 72 points
     * (one inch) from the left and 700 points up from the bottom of the page.
     */
    private static File pdf(String name, String text) throws Exception {
        // PDFBox on Android needs its resources loaded before it builds a document or uses a
        // standard font.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            document.save(file);
        }
        return file;
    }

    /**
     * Writes the smallest zip that looks like a Word file: a content types entry and, unless null
     * is given, word/document.xml. With null the document part is left out.
     */
    private static File docx(String documentXml) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.docx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<Types/>".getBytes(StandardCharsets.UTF_8));
            if (documentXml != null) {
                zip.putNextEntry(new ZipEntry("word/document.xml"));
                zip.write(documentXml.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void wordAndPdfAreReadToText() throws Exception {
        Activity context = Robolectric.buildActivity(MainActivity.class).setup().get();
        String xml = "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                + "<w:p><w:r><w:t>Tide </w:t></w:r><w:r><w:t xml:space=\"preserve\">pools</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>keep sea water</w:t></w:r></w:p></w:body></w:document>";
        // Text runs in a paragraph are joined as written, so "Tide " and "pools" give "Tide
        // pools". Each paragraph ends with a newline. A file without word/document.xml gives null.
        assertEquals("Tide pools\nkeep sea water\n", ContentUtils.extractWord(context, Uri.fromFile(docx(xml))));
        assertNull(ContentUtils.extractWord(context, Uri.fromFile(docx(null))));

        String text = ContentUtils.extractPdf(context, Uri.fromFile(pdf("a.pdf", "Crabs live in tide pools")));
        // Trimmed because PDF extraction adds line breaks around the page text.
        assertEquals("Crabs live in tide pools", text.trim());
    }

    /** Taps an upload entry and confirms the document dialog. */
    private static void startUpload(View page, int entry) {
        page.findViewById(entry).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker request is started from the dialog's click handler and only appears after the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the document picker that the tap opened with a Downloads entry of that name and size. */
    private static void pick(Activity activity, String name, long size, File file) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        values.put(MediaStore.MediaColumns.SIZE, size);
        Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (file != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // Answers the pending ACTION_OPEN_DOCUMENT request as if the user had chosen the new row.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void uploadedPdfGoesWithTheNextQuestion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f0").getView();
        RecyclerView chat = page.findViewById(R.id.content_rv);

        // Logged out, the upload asks for a login first.
        page.findViewById(R.id.upload_pdf_tv).performClick();
        assertEquals("Login required", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Storing an access token is what makes the app treat the user as logged in for the
        // following uploads.
        CfManager.getInstance().setPrefValue(CfManager.PREF_ACCESS_TOKEN, "token");

        // A file over 1,000,000 bytes is refused.
        startUpload(page, R.id.upload_pdf_tv);
        // 1,000,000 bytes is the limit, so a size of 1,000,001 is refused before any reading and
        // no row is added to the chat.
        pick(activity, "big.pdf", 1000001, null);
        assertEquals("The file is too large, the limit is 1 MB.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, chat.getAdapter().getItemCount());

        File file = pdf("tides.pdf", "Anemones close when the tide goes out");
        startUpload(page, R.id.upload_pdf_tv);
        pick(activity, "tides.pdf", file.length(), file);
        // The name gets its size suffix only when the upload ends, so the closing parenthesis
        // shows that the background work is finished.
        waitFor(() -> nameShown(chat).endsWith(")"));
        // The size is shown in whole kilobytes by integer division, for example 1500 bytes gives
        // "tides.pdf  (1 KB)". Status 2 is what an uploaded document holds.
        assertEquals("tides.pdf  (" + file.length() / 1024 + " KB)", nameShown(chat));
        assertEquals(2, DbManager.getInstance().getDocuments(-1L, -1, false).get(0).getStatus());

        ((EditText) page.findViewById(R.id.question_et)).setText("What happens to anemones?");
        page.findViewById(R.id.send_btn).performClick();
        waitFor(() -> !DbManager.getInstance().getConversations(-1L, -1, true).isEmpty());
        Conversation answered = DbManager.getInstance().getConversations(-1L, -1, true).get(0);
        // The backend quotes the document it was given with the question, which shows that the
        // upload went along with it.
        assertTrue(answered.getAnswer(), answered.getAnswer()
                .contains("From the document tides.pdf: Anemones close when the tide goes out"));
    }

    @Test
    public void webPageIsUploadedFromItsAddress() throws Exception {
        // The token is set before the activity is built, so no login dialog comes up.
        CfManager.getInstance().setPrefValue(CfManager.PREF_ACCESS_TOKEN, "token");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f0").getView();

        startUpload(page, R.id.upload_web_tv);
        // Text that is not a web address is refused with a toast.
        enterUrl("not a url");
        assertEquals("The web address is not valid.", ShadowToast.getTextOfLatestToast());

        startUpload(page, R.id.upload_web_tv);
        enterUrl(server.baseUrl() + "page.html");
        RecyclerView chat = page.findViewById(R.id.content_rv);
        waitFor(() -> nameShown(chat).endsWith(")"));
        assertTrue(nameShown(chat), nameShown(chat).matches("web\\.txt  \\(\\d+ KB\\)"));
        Document document = DbManager.getInstance().getDocuments(-1L, -1, false).get(0);
        assertEquals(2, document.getStatus());
        // The document keeps the address in its data, while its uri points at the local text copy
        // of the page.
        assertEquals(server.baseUrl() + "page.html", document.getData());
        // The page's text is kept as a local copy, which is what was uploaded.
        String text = ContentUtils.extractText(activity, Uri.parse(document.getUri()));
        assertTrue(text, text.startsWith("Tide pools A tide pool is a rocky hollow"));
    }

    @Test
    public void uploadWhoseRowIsGoneEndsWithoutCrashing() throws Exception {
        // A document at status 0 that is not yet uploaded, with a real PDF behind it.
        Document document = new Document();
        document.setStatus(0);
        document.setMime("application/pdf");
        document.setUri(Uri.fromFile(pdf("gone.pdf", "Barnacles")).toString());
        // The row's view holder is already released when the task runs.
        assertFalse(new UploadDocumentTask(null, null).execute(document).get());
        assertEquals(0, document.getStatus());
    }

    /**
     * Gives an empty string while the chat list has no rows, so waitFor keeps polling and does not
     * fail on a null row.
     */
    private static String nameShown(RecyclerView chat) {
        return chat.getChildCount() == 0 ? "" : ((TextView) chat.getChildAt(0).findViewById(R.id.name_tv)).getText().toString();
    }

    private static void enterUrl(String url) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url_et)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
