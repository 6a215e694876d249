package chat.myassistant.utils;

import android.content.Context;
import android.net.Uri;

import chat.myassistant.external.Keys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the app's backend. Every POST carries a Date header and an Authorization header that
 * the native Keys library computes from the method, the path, the signed content and that date.
 */
public class HttpUtils {

    private static final String PATH_UPLOAD = "docs/upload.html";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * The backend's base URL, ending with '/'. The system property "myassistant.base.url"
     * replaces AppConstants.BASE_URL when set.
     */
    private static String getBaseUrl() {
        return System.getProperty("myassistant.base.url", AppConstants.BASE_URL);
    }

    /**
     * Posts jsonBody to the base URL plus path. content is the text signed in the Authorization
     * header, not the body. Throws IOException for a reply outside 2xx.
     */
    public static JSONObject callHttpPost(String path, String content, String jsonBody) throws IOException, JSONException {
        HttpURLConnection conn = openPost(path, content);
        try {
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            return new JSONObject(readReply(conn));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Plain GET of any URL, returning the body as UTF-8 text.
     */
    public static String callHttpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            return readReply(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Uploads the bytes behind uri as the multipart part "file" (with name and mime), each params
     * entry as a text part, to docs/upload.html. The signed content is the file name. progress gets
     * percentages from 0 to 100 while the body is written. The reply holds name, filesize and did.
     */
    public static JSONObject uploadFile(Context context, Uri uri, String name, String mime, Map<String, Object> params,
                                        IntConsumer progress) throws IOException, JSONException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        byte[] fileBytes = ContentUtils.readAll(in);

        String boundary = "----MyAssistant" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n");
            head.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            head.append(entry.getValue()).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(name).append("\"\r\n");
        head.append("Content-Type: ").append(mime).append("\r\n\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = openPost(PATH_UPLOAD, name);
        try {
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            long total = headBytes.length + fileBytes.length + tailBytes.length;
            conn.setFixedLengthStreamingMode(total);
            OutputStream out = conn.getOutputStream();
            progress.accept(0);
            out.write(headBytes);
            long written = headBytes.length;
            int lastPercent = 0;
            for (int offset = 0; offset < fileBytes.length; offset += 8192) {
                int len = Math.min(8192, fileBytes.length - offset);
                out.write(fileBytes, offset, len);
                written += len;
                int percent = (int) (written * 100 / total);
                if (percent != lastPercent) {
                    progress.accept(percent);
                    lastPercent = percent;
                }
            }
            out.write(tailBytes);
            out.close();
            progress.accept(100);
            return new JSONObject(readReply(conn));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Opens a POST to the base URL plus path with the Date and Authorization headers set.
     */
    private static HttpURLConnection openPost(String path, String content) throws IOException {
        String reqDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
        String authHeader = Keys.getInstance().getAuthHeader("POST", path, content, reqDate);

        HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Date", reqDate);
        conn.setRequestProperty("Authorization", authHeader);
        return conn;
    }

    private static String readReply(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " from " + conn.getURL());
        }
        return new String(ContentUtils.readAll(conn.getInputStream()), StandardCharsets.UTF_8);
    }
}
