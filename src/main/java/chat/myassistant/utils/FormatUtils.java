/*
 * Formats file sizes and timestamps for display.
 */
package chat.myassistant.utils;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {

    /**
     * Integer division truncates, so 1536 bytes shows as 1 KB and anything under 1024 shows as 0
     * KB.
     */
    public static String formatFileSize(int fileSize) {
        return (fileSize / 1024) + " KB";
    }

    public static String formatDateTime(Date date) {
        // The skeleton is reordered and adapted to the default locale's date conventions.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }
}
