/*
 * Builds a PDF transcript of a chat in the background and hands its Uri to the callback.
 * generatePdf wraps each Conversation's question and answer into lines that fit the page width. It
 * writes the lines over as many pages as needed into share.pdf under the app's files directory.
 * FileUtils.insert then turns that file into the returned Uri. Entries that are not Conversations
 * are skipped, and any failure yields a null Uri.
 */
package chat.myassistant.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import chat.myassistant.AiChatFragment;
import chat.myassistant.model.Conversation;
import chat.myassistant.utils.FileUtils;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GeneratePdfTask extends AsyncTask<Object, Void, Uri> {

    private static final String TAG = "PdfTask";

    private final WeakReference<TaskCallback> callbackWr;

    public GeneratePdfTask(AiChatFragment aiChatFragment) {
        callbackWr = new WeakReference<>(aiChatFragment);
    }

    @Override
    protected Uri doInBackground(Object... objects) {
        Uri uri = null;
        Context context = (Context) objects[0];
        // Unchecked cast; entries of other types stay in the list and are ignored by generatePdf.
        List<Object> chat = (List<Object>) objects[1];
        try {
            File file = generatePdf(context, chat);
            uri = FileUtils.insert(context, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    private File generatePdf(Context context, List<Object> chat) throws IOException {
        // The same file name is reused, so each export replaces the previous one.
        File file = new File(context.getFilesDir(), "share.pdf");
        if (file.exists()) {
            file.delete();
        }

        PDDocument document = new PDDocument();
        PDPage page = new PDPage();
        document.addPage(page);

        // PdfBox-Android needs this initialisation with a Context before fonts and documents are
        // written.
        PDFBoxResourceLoader.init(context);
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        float fontSize = 25;
        PDType1Font font = PDType1Font.HELVETICA;

        PDRectangle mediaBox = page.getMediaBox();
        // One inch on each side. On the default letter page of 612 x 792 points, this leaves 468
        // points of text width and puts the first line at y = 720.
        float margin = 72;
        float width = mediaBox.getWidth() - 2 * margin;
        float startX = mediaBox.getLowerLeftX() + margin;
        float startY = mediaBox.getUpperRightY() - margin;

        List<String> lines = new ArrayList<>();
        for (Object o : chat) {
            if (o instanceof Conversation) {
                Conversation c = (Conversation) o;

                // add question with wrapping
                for (String t : c.getQuestion().split("\n")) {
                    addLines(t.replaceAll("\r", " "), lines, width, fontSize, font);
                }
                // Empty entry that becomes a blank line between question and answer; the one after
                // the answer separates turns.
                lines.add("");

                // add answer with wrapping
                for (String t : c.getAnswer().split("\n")) {
                    addLines(t.replaceAll("\r", " "), lines, width, fontSize, font);
                }
                lines.add("");
            }
        }
        Log.d(TAG, "lines:" + lines.size());

        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.newLineAtOffset(startX, startY);

        float leading = 1.5f * fontSize;
        float y = startY;
        for (String s : lines) {
            y -= leading;
            if (y <= margin) {
                contentStream.endText();
                contentStream.close();
                page = new PDPage();
                document.addPage(page);
                contentStream = new PDPageContentStream(document, page);
                contentStream.beginText();
                contentStream.setFont(font, fontSize);
                contentStream.newLineAtOffset(startX, startY);
                y = startY;
            }
            contentStream.showText(s);
            contentStream.newLineAtOffset(0, -leading);
        }

        contentStream.endText();
        contentStream.close();
        document.save(file.getAbsolutePath());
        document.close();
        return file;
    }

    // Wraps text into lines that fit the given width, breaking at spaces where possible
    private void addLines(String text, List<String> lines, float width, float fontSize, PDFont font) throws IOException {
        // lastSpace marks the end of the longest prefix known to fit. An empty string adds no
        // line, so blank source lines disappear.
        int lastSpace = -1;
        while (text.length() > 0) {
            int spaceIndex = text.indexOf(' ', lastSpace + 1);
            if (spaceIndex < 0) {
                spaceIndex = text.length();
            }
            // Font widths are in thousandths of the font size, hence * fontSize / 1000.
            float size = font.getStringWidth(text.substring(0, spaceIndex)) * fontSize / 1000;
            if (size > width) {
                // With no fitting prefix, the first word is emitted whole even though it is wider
                // than the line. Otherwise the fitting prefix becomes a line and the trimmed rest
                // is rescanned, so "aaa bbb ccc", with only "aaa bbb" fitting, gives "aaa bbb" and
                // then "ccc".
                if (lastSpace < 0) {
                    lastSpace = spaceIndex;
                }
                lines.add(text.substring(0, lastSpace));
                text = text.substring(lastSpace).trim();
                lastSpace = -1;
            } else if (spaceIndex == text.length()) {
                lines.add(text);
                text = "";
            } else {
                lastSpace = spaceIndex;
            }
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        if (callbackWr.get() != null) {
            // uri is null when generation or insertion failed; the callback receives it either
            // way.
            callbackWr.get().onTaskCompleted(TaskCallback.TASK_GENERATE_PDF, uri);
        }
    }
}
