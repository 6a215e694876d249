/*
 * Shared constants for the app: result codes for API calls, size limits, server paths, feature
 * type keys and MIME types for the files the app handles.
 */
package chat.myassistant.utils;

public class AppConstants {

    public static final String DEFAULT_GPT_VERSION = "GPT-3";
    // API return info
    public static final int STATUS_OK = 2;
    public static final int ERROR_CALL_LIMIT = -1;
    public static final int ERROR_NO_SOURCE = -2;
    public static final int ERROR_API = -3;
    public static final int ERROR_TIMEOUT = -4;
    public static final int ERROR_LOW_VERSION = -5;
    public static final int ERROR_EXCEPTION = -10;
    // num max characters
    public static final int MAX_CONTENT_SIZE = 60000;
    public static final int MAX_FILE_SIZE = 1000000;
    // url
    public static final String BASE_URL = "https://app-service.example/";
    /**
     * A format pattern whose %s takes one string argument, so formatting it with abc yields
     * BASE_URL followed by share/view/abc.html.
     */
    public static final String SHARE_URL = BASE_URL + "share/view/%s.html";
    public static final String PATH_PROFILE_LOGIN = "login.html";
    public static final String PATH_SIGNIN = "mlogin.html";
    public static final String PATH_SHARE_ADD = "share/add/x.html";
    public static final String PATH_IMAGE = "images";
    public static final String PATH_GPT = "gpts";
    public static final int ERROR_NO_TEXT = 5;
    public static final String PATH_SYNC = "user/sync/x.html";
    /**
     * Ends with id=, so a package name appended to it forms a store listing link.
     */
    public static final String GP_WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * AppUtils and CountUtils compare type strings with equals against these values, so the string
     * text, not the constant name, is what must match.
     */
    public static final String TYPE_CHAT = "TYPE_CHAT";
    public static final String TYPE_IMAGE = "TYPE_IMAGE";
    public static final String TYPE_DOCUMENT = "TYPE_DOCUEMNT";

    //file type
    public static final String SUFFIX_TXT = ".txt";

    public static final String MIME_PLAIN_TYPE = "text/plain";
    public static final String MIME_PDF = "application/pdf";
    public static final String MIME_WORD = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_WEB = "text/html";
}
