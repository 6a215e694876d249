/*
 * Moves app data to and from storage. It writes text into the app's private files directory, reads
 * raw resources as text, copies a bitmap or a PDF into shared MediaStore collections, and opens a
 * saved document with an external viewer. Names for new files and media entries come from the
 * current time at second precision, built in writeToFile or through getFileName for the MediaStore
 * inserts.
 */
package chat.myassistant.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import chat.myassistant.model.Document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    private static final String TAG = "FileUtils";

    public static String writeToFile(Context context, String data)
            throws IOException {
        // The name has second precision, so two calls within the same second target the same file
        // and the second write replaces the first.
        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File oFile = new File(context.getFilesDir() + File.separator
                 + filename + ".txt");
        try (FileOutputStream oStream = new FileOutputStream(oFile)) {
            oStream.write(data.getBytes());
        }
        Log.d(TAG, "oFile:" + oFile.getAbsolutePath());
        return Uri.fromFile(oFile).toString();
    }

    public static String readTextFileFromRaw(Context context, int resId){
        InputStream inputStream =  context.getResources().openRawResource(resId);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            // Copies one byte at a time until read returns -1. On an IOException, whatever was
            // read so far is still returned, decoded with the default charset.
            i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    public static Uri insert(Context context, Bitmap bitmap) throws Exception {
        ContentValues values = new ContentValues();
        // The display name is the timestamp plus .jpg, and quality 100 below asks for the least
        // JPEG compression.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, getFileName() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        ContentResolver resolver = context.getContentResolver();
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream stream = resolver.openOutputStream(imageUri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream); // 将位图对象压缩为 JPEG 格式并写入输出流中。
        stream.close();
        Log.d(TAG, "imageUri:" + imageUri.toString());
        return imageUri;
    }

    public static Uri insert(Context context, File pdfFile) throws Exception {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, getFileName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "application/pdf");
        String docPath = Environment.DIRECTORY_DOWNLOADS ;

        ContentResolver resolver = context.getContentResolver();
        Uri docUri;
        // From Android Q onward the file goes into the Downloads collection with a relative path.
        // Older versions insert it into the general external files collection without one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, docPath);
            docUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        } else {
            docUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
        }

        try (OutputStream stream = resolver.openOutputStream(docUri);
             InputStream inputStream = context.getContentResolver().openInputStream(Uri.fromFile(pdfFile))) {
            // Copies in 1 KB chunks. Try-with-resources closes both streams even if a write
            // throws.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, len);
            }
        }
        Log.d(TAG, "docUri:" + docUri.toString());
        return docUri;
    }

    /**
     * Shared by both insert methods. The PDF entry uses this name with no extension.
     */
    private static String getFileName() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    public static void openDocument(Activity activity, Document document) {
        if(document == null || document.getUri() == null) return;
        // only documents with status 2 can be opened
        if(document.getStatus() != 2) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // HTML documents open their data field parsed as a URI. Other types open the stored
            // URI with its MIME type and a read grant so the receiving app can access it. Any
            // failure, such as no app handling the intent, is caught and printed.
            if("text/html".equals(document.getMime())) {
                intent.setData(Uri.parse(document.getData()));
            } else {
                intent.setDataAndType(Uri.parse(document.getUri()), document.getMime());
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
