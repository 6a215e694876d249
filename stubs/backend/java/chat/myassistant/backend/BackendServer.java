/*
 * Stand-in for the app's own backend, which can't be had. It serves the endpoints the app calls
 * (gpts, images, mlogin.html, user/sync/x.html, share/add/x.html, docs/upload.html) on 127.0.0.1
 * and does the work of each on what it is sent, keeping users, installations, documents, images
 * and shares in memory. The language model can't be had either, so a chat answer is a plain text
 * computed from the question, the earlier turns sent and the attached document; an image is drawn
 * from the words of its prompt.
 */
package chat.myassistant.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small HTTP server for the app's backend calls. Every POST must carry an Authorization header
 * equal to the one the native library computes: "MA1 " and the FNV-1a digest of
 * "POST\n" + path + "\n" + signed content + "\n" + Date header. Requests are handled one at a
 * time on the server's dispatcher thread, so the plain maps below need no locks.
 */
public class BackendServer {

    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;
    private static final int IMAGE_SIZE = 256;

    /**
     * Daily quotas sent by user/sync/x.html. Each can be replaced by the system property
     * "backend.quota.<key>", read on every sync.
     */
    public static final Map<String, Integer> QUOTA_DEFAULTS = new LinkedHashMap<>();

    static {
        QUOTA_DEFAULTS.put("basicChat", 3);
        QUOTA_DEFAULTS.put("loginChat", 3);
        QUOTA_DEFAULTS.put("referChat", 2);
        QUOTA_DEFAULTS.put("premiumChat", 50);
        QUOTA_DEFAULTS.put("basicImage", 1);
        QUOTA_DEFAULTS.put("loginImage", 1);
        QUOTA_DEFAULTS.put("referImage", 1);
        QUOTA_DEFAULTS.put("premiumImage", 20);
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Users by e-mail, each {name, email, access_token}. */
    private final Map<String, JSONObject> users = new HashMap<>();
    /** The referrer of each installation id; the first non-empty one sent wins. */
    private final Map<String, String> referrers = new HashMap<>();
    /** Uploaded documents by did, each {name, filesize, content}. */
    private final Map<Integer, JSONObject> documents = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    /** Shares by link id, each the request body that created it. */
    private final Map<String, JSONObject> shares = new HashMap<>();
    private int lastQid;
    private int lastIid;
    private int lastDid;

    private BackendServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a server on 127.0.0.1 and the given port; 0 picks a free one.
     */
    public static BackendServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer backend = new BackendServer(httpServer);
        httpServer.createContext("/", backend::handle);
        httpServer.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (exchange.getRequestMethod().equals("POST")) {
                handlePost(exchange, path);
            } else if (path.equals("page.html")) {
                sendHtml(exchange, 200, "<html><head><title>Tide pools</title></head><body><article>"
                        + "<h1>Tide pools</h1>"
                        + "<p>A tide pool is a rocky hollow on the shore that keeps sea water when the tide goes out."
                        + " Crabs, anemones, snails and small fish live in it between two tides.</p>"
                        + "<p>The water in a pool warms up in the sun and grows saltier as it evaporates, so the"
                        + " animals living there must bear quick changes until the sea comes back.</p>"
                        + "</article></body></html>");
            } else if (path.startsWith("files/") && path.endsWith(".png")) {
                byte[] png = images.get(parseId(path.substring(6, path.length() - 4)));
                if (png == null) {
                    sendHtml(exchange, 404, "<html><body>Not found</body></html>");
                } else {
                    send(exchange, 200, "image/png", png);
                }
            } else if (path.startsWith("share/view/") && path.endsWith(".html")) {
                JSONObject share = shares.get(path.substring(11, path.length() - 5));
                if (share == null) {
                    sendHtml(exchange, 404, "<html><body>Not found</body></html>");
                } else {
                    sendHtml(exchange, 200, shareHtml(share));
                }
            } else {
                sendHtml(exchange, 404, "<html><body>Not found</body></html>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, new JSONObject(Collections.singletonMap("error", String.valueOf(e))));
        } finally {
            exchange.close();
        }
    }

    private void handlePost(HttpExchange exchange, String path) throws IOException, JSONException {
        byte[] body = readAll(exchange.getRequestBody());
        if (path.equals("docs/upload.html")) {
            handleUpload(exchange, path, body);
            return;
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String signed;
        switch (path) {
            case "gpts":
                signed = text(request, "question", "");
                break;
            case "images":
                signed = text(request, "promp", "");
                break;
            case "mlogin.html":
                // The app joins the two with Java concatenation, so an absent source is "null".
                signed = text(request, "credential", "null") + ":" + text(request, "source", "null");
                break;
            case "user/sync/x.html":
                signed = text(request, "source", "");
                break;
            case "share/add/x.html":
                signed = text(request, "type", "");
                break;
            default:
                sendJson(exchange, 404, new JSONObject().put("error", "unknown path " + path));
                return;
        }
        if (!checkSignature(exchange, path, signed)) {
            return;
        }
        switch (path) {
            case "gpts":
                sendJson(exchange, 200, answer(request));
                break;
            case "images":
                sendJson(exchange, 200, image(request));
                break;
            case "mlogin.html":
                sendJson(exchange, 200, login(request));
                break;
            case "user/sync/x.html":
                sendJson(exchange, 200, sync(request));
                break;
            default:
                sendJson(exchange, 200, share(request));
                break;
        }
    }

    /**
     * Replies 401 and returns false when the Authorization header is not the digest of the request.
     */
    private boolean checkSignature(HttpExchange exchange, String path, String signed) throws IOException, JSONException {
        String date = exchange.getRequestHeaders().getFirst("Date");
        String expected = authHeader("POST", path, signed, date == null ? "" : date);
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            sendJson(exchange, 401, new JSONObject().put("error", "bad signature"));
            return false;
        }
        return true;
    }

    /**
     * The header the native library computes: "MA1 " and the 64-bit FNV-1a digest, in 16 lowercase
     * hex digits, of the UTF-8 bytes of method, path, content and date joined by line breaks.
     */
    static String authHeader(String method, String path, String content, String date) {
        String text = method + "\n" + path + "\n" + content + "\n" + date;
        return String.format("MA1 %016x", fnv1a(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static long fnv1a(byte[] bytes) {
        long hash = FNV_OFFSET_BASIS;
        for (byte b : bytes) {
            hash ^= b & 0xff;
            hash *= FNV_PRIME;
        }
        return hash;
    }

    /**
     * gpts: the question field holds Base64 turns joined by '|' (Q1|A1|...|new question). The
     * answer names the engine and character, repeats the question, counts the earlier turns and
     * quotes the start of each attached document. An app older than "backend.minAppVersion" gets
     * status -5.
     */
    private JSONObject answer(JSONObject request) throws JSONException {
        String app = text(request, "app", "");
        String minVersion = System.getProperty("backend.minAppVersion", "0");
        if (compareVersions(app.substring(app.lastIndexOf('-') + 1), minVersion) < 0) {
            return new JSONObject().put("answer", "").put("status", -5).put("qid", 0);
        }
        String[] parts = text(request, "question", "").split("\\|");
        String question = decodeTurn(parts[parts.length - 1]);
        StringBuilder answer = new StringBuilder();
        answer.append("**").append(text(request, "engine", "")).append("** (character ")
                .append(text(request, "aid", "")).append(") answering: ").append(question)
                .append("\n\nEarlier turns in this conversation: ").append((parts.length - 1) / 2).append(".");
        JSONArray docIds = request.optJSONArray("docIds");
        for (int i = 0; docIds != null && i < docIds.length(); i++) {
            JSONObject doc = documents.get(docIds.optInt(i));
            if (doc != null) {
                String content = doc.getString("content");
                answer.append("\n\nFrom the document ").append(doc.getString("name")).append(": ")
                        .append(content, 0, Math.min(300, content.length()));
            }
        }
        return new JSONObject().put("answer", answer.toString()).put("status", 2).put("qid", ++lastQid);
    }

    private static String decodeTurn(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * Compares dotted versions number by number; a part that is not a number counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * images: draws a PNG from the prompt, keeps it and answers with its URL and id.
     */
    private JSONObject image(JSONObject request) throws JSONException {
        int iid = ++lastIid;
        images.put(iid, drawImage(text(request, "promp", "")));
        return new JSONObject().put("url", baseUrl() + "files/" + iid + ".png").put("iid", iid);
    }

    /**
     * The background colour comes from the whole prompt; each of the first twelve words adds a
     * horizontal band (even positions) or a disc (odd positions) placed and coloured by its digest.
     */
    static byte[] drawImage(String prompt) {
        int[] pixels = new int[IMAGE_SIZE * IMAGE_SIZE];
        Arrays.fill(pixels, (int) fnv1a(prompt.getBytes(StandardCharsets.UTF_8)) & 0xffffff);
        String[] words = prompt.trim().split("\\s+");
        for (int w = 0; w < Math.min(12, words.length); w++) {
            long h = fnv1a(words[w].getBytes(StandardCharsets.UTF_8));
            int color = (int) h & 0xffffff;
            int a = (int) ((h >>> 24) & 0xff);
            int b = (int) ((h >>> 32) & 0xff);
            int size = 8 + (int) ((h >>> 40) & 0x1f);
            for (int y = 0; y < IMAGE_SIZE; y++) {
                for (int x = 0; x < IMAGE_SIZE; x++) {
                    boolean inside = w % 2 == 0
                            ? y >= a && y < a + size
                            : (x - a) * (x - a) + (y - b) * (y - b) < size * size;
                    if (inside) {
                        pixels[y * IMAGE_SIZE + x] = color;
                    }
                }
            }
        }
        return encodePng(pixels);
    }

    /**
     * Writes 8-bit RGB pixels (0xRRGGBB) as a PNG with no row filters.
     */
    private static byte[] encodePng(int[] pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            for (int y = 0; y < IMAGE_SIZE; y++) {
                deflater.write(0);
                for (int x = 0; x < IMAGE_SIZE; x++) {
                    int p = pixels[y * IMAGE_SIZE + x];
                    deflater.write(p >>> 16);
                    deflater.write(p >>> 8);
                    deflater.write(p);
                }
            }
            deflater.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer header = ByteBuffer.allocate(13).putInt(IMAGE_SIZE).putInt(IMAGE_SIZE)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            writeChunk(png, "IHDR", header.array());
            writeChunk(png, "IDAT", raw.toByteArray());
            writeChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeChunk(OutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * mlogin.html: the credential is an ID token "header.payload.signature" whose payload is
     * Base64url JSON with email and name. The user is found or created by e-mail.
     */
    private JSONObject login(JSONObject request) throws JSONException {
        String email;
        String name;
        try {
            String[] parts = text(request, "credential", "").split("\\.");
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            email = payload.getString("email");
            name = payload.optString("name", email);
        } catch (Exception e) {
            return new JSONObject().put("error", "unreadable credential");
        }
        JSONObject user = users.get(email);
        if (user == null) {
            user = new JSONObject().put("name", name).put("email", email).put("access_token", randomId(32));
            users.put(email, user);
        }
        return new JSONObject(user.toString());
    }

    /**
     * user/sync/x.html: remembers the installation's referrer and answers with the quotas, that
     * referrer and how many installations name this one as theirs.
     */
    private JSONObject sync(JSONObject request) throws JSONException {
        String source = text(request, "source", "");
        String referrer = text(request, "referrer", "");
        if (!source.isEmpty() && !referrer.isEmpty() && !referrers.containsKey(source)) {
            referrers.put(source, referrer);
        }
        int referCount = 0;
        for (String r : referrers.values()) {
            if (!source.isEmpty() && r.equals(source)) {
                referCount++;
            }
        }
        JSONObject reply = new JSONObject();
        for (Map.Entry<String, Integer> quota : QUOTA_DEFAULTS.entrySet()) {
            reply.put(quota.getKey(), Integer.getInteger("backend.quota." + quota.getKey(), quota.getValue()));
        }
        String own = referrers.get(source);
        return reply.put("referrer", own == null ? "" : own).put("refer_count", referCount);
    }

    /**
     * share/add/x.html: keeps the shared items under a new link id.
     */
    private JSONObject share(JSONObject request) throws JSONException {
        String link = randomId(10);
        shares.put(link, request);
        return new JSONObject().put("link", link);
    }

    private static String shareHtml(JSONObject share) {
        boolean image = "image".equals(share.optString("type"));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
        html.append(image ? "Shared images" : "Shared chat").append("</title></head><body>");
        JSONArray items = share.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (image) {
                html.append("<p>").append(escape(text(item, "prompt", ""))).append("</p><img src=\"")
                        .append(escape(text(item, "url", ""))).append("\">");
            } else {
                html.append("<h3>").append(escape(text(item, "question", ""))).append("</h3><p>")
                        .append(escape(text(item, "answer", ""))).append("</p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /**
     * docs/upload.html: a multipart body with the text parts content and groupId and the file part
     * file. The signed content is the file's name.
     */
    private void handleUpload(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatcher.find()) {
            sendJson(exchange, 400, new JSONObject().put("error", "not multipart"));
            return;
        }
        // ISO-8859-1 keeps one char per byte, so the file part's bytes survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String fileName = null;
        byte[] fileBytes = null;
        String content = "";
        for (String part : text.split("--" + Pattern.quote(boundaryMatcher.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = utf8(part.substring(0, headerEnd));
            String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (name.group(1).equals("file") && file.find()) {
                fileName = file.group(1);
                fileBytes = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.group(1).equals("content")) {
                content = utf8(value);
            }
        }
        if (!checkSignature(exchange, path, fileName == null ? "" : fileName)) {
            return;
        }
        if (fileBytes == null) {
            sendJson(exchange, 400, new JSONObject().put("error", "no file"));
            return;
        }
        int did = ++lastDid;
        JSONObject doc = new JSONObject().put("name", fileName).put("filesize", fileBytes.length);
        documents.put(did, new JSONObject(doc.toString()).put("content", content));
        sendJson(exchange, 200, doc.put("did", did));
    }

    /**
     * The field's string, or absent when the field is missing or JSON null.
     */
    private static String text(JSONObject json, String key, String absent) {
        return json.has(key) && !json.isNull(key) ? String.valueOf(json.opt(key)) : absent;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String randomId(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return id.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange exchange, int code, String html) throws IOException {
        send(exchange, code, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
