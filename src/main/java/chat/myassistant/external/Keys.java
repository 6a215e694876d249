/*
 * Loads the native library once when the class is first used and exposes a lazily created single
 * instance. Its constructor zeroes keysContext and then calls nativeSetup; the request helpers are
 * native methods.
 */
package chat.myassistant.external;

public class Keys {

    static {
        System.loadLibrary("chatassistant");
    }

    private static Keys instance;
    private long keysContext;

    public static Keys getInstance() {
        if (instance == null) {
            instance = new Keys();
        }
        return instance;
    }

    private Keys() {
        keysContext = 0;
        nativeSetup();
    }

    public native void nativeSetup();

    public native String getAuthHeader(String method, String path, String requestBody, String apiDomain);

    public native String callHttpService(String method, String fullPath, String requestBody);
}
