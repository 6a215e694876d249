package chat.myassistant.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Xml;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Size, name and text of picked documents. Content URIs are read through the ContentResolver;
 * a file: URI (the saved copy of a web page) is sized straight from the file.
 */
public class ContentUtils {

    /**
     * Returns the size in bytes, or 0 when the provider does not report one.
     */
    public static long getContentSize(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        long size = 0;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) {
                    size = cursor.getLong(index);
                }
            }
        }
        return size;
    }

    /**
     * Returns the display name, or null when the provider does not report one.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        }
        return name;
    }

    public static String extractPdf(Context context, Uri uri) throws IOException {
        PDFBoxResourceLoader.init(context);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             PDDocument document = PDDocument.load(in)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /**
     * Reads word/document.xml of a .docx: the text of its w:t runs, with a line break at the end
     * of each paragraph (w:p). Returns null when the archive has no such entry.
     */
    public static String extractWord(Context context, Uri uri) throws IOException, XmlPullParserException {
        try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if ("word/document.xml".equals(entry.getName())) {
                    return readDocumentXml(zip);
                }
            }
        }
        return null;
    }

    private static String readDocumentXml(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Without namespace processing the names keep their prefix, as in "w:t".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
        StringBuilder sb = new StringBuilder();
        boolean inText = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "w:t".equals(parser.getName())) {
                inText = true;
            } else if (event == XmlPullParser.END_TAG && "w:t".equals(parser.getName())) {
                inText = false;
            } else if (event == XmlPullParser.END_TAG && "w:p".equals(parser.getName())) {
                sb.append('\n');
            } else if (event == XmlPullParser.TEXT && inText) {
                sb.append(parser.getText());
            }
        }
        return sb.toString();
    }

    public static String extractText(Context context, Uri uri) throws IOException {
        return new String(readAll(context.getContentResolver().openInputStream(uri)), StandardCharsets.UTF_8);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
