/*
 * Wraps the default SharedPreferences for the whole process, with key constants and typed get/set
 * overloads. init must be called before getInstance, which otherwise returns null; after that,
 * every reader and writer shares one preferences object and one editor. Each setter commits
 * synchronously, so the value is on disk when the call returns and the calling thread waits for
 * the write.
 */
package chat.myassistant.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CfManager {
    public static final String PREF_NAME = "PREF_NAME";
    private static CfManager instance;

    /**
     * Double-checked creation: only the first call builds the instance, and the contexts passed to
     * later calls are ignored.
     */
    public static CfManager init(Context context) {
        if (instance == null) {
            synchronized (CfManager.class) {
                if (instance == null) {
                    instance = new CfManager(context);
                }
            }
        }
        return instance;
    }

    public static CfManager getInstance() {
        return instance;
    }

    private final SharedPreferences sharedPref;
    /**
     * One editor is reused for all writes. Each put is followed at once by commit, so a value does
     * not wait for a later call to be saved.
     */
    private final SharedPreferences.Editor editor;

    // app theme
    public static final String PREF_APP_THEME = "pref_app_theme";
    // gpt version
    public static final String PREF_GPT_VERSION = "pref_default_gpt";
    public static final String PREF_NOT_SHOW_DOCUMENT_AGAIN = "PREF_NOT_SHOW_DOCUMENT_AGAIN";
    public static final String PREF_NOT_SHOW_GPT4_REMINDER_AGAIN = "PREF_NOT_SHOW_GPT4_REMINDER_AGAIN";
    public static final String PREF_NOT_SHOW_GPT4_CONFIRM_AGAIN = "PREF_NOT_SHOW_GPT4_CONFIRM_AGAIN";
    public static final String PREF_CHAT_ADS_REWARD_COUNT = "PREF_CHAT_ADS_REWARD_COUNT";
    public static final String PREF_IMAGE_ADS_REWARD_COUNT = "PREF_IMAGE_ADS_REWARD_COUNT";
    public static final String PREF_API_CALL_COUNT = "PREF_API_CALL_COUNT";
    public static final String PREF_REFERRER = "PREF_REFERRER";
    public static final String PREF_RATING_COUNT = "PREF_RATING_COUNT";
    public static final String PREF_AI_CHARACTER_ID = "PREF_AI_CHARACTER_ID";
    public static final String PREF_REWARD_TIMES = "PREF_REWARD_TIMES";
    public static final String PREF_USER_PROFILE = "PREF_USER_PROFILE";
    public static final String PREF_ANONYMOUS_USER_PROFILE = "PREF_ANONYMOUS_USER_PROFILE";
    public static final String PREF_ACCESS_TOKEN = "PREF_ACCESS_TOKEN";

    private CfManager(Context context) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPref.edit();
    }

    /**
     * The overload is chosen by the type of the default. Reading a key that was stored under
     * another type throws ClassCastException from SharedPreferences.
     */
    public int getPrefValue(String key, int def) {
        return sharedPref.getInt(key, def);
    }

    public void setPrefValue(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public float getPrefValue(String key, float def) {
        return sharedPref.getFloat(key, def);
    }

    public void setPrefValue(String key, float value) {
        editor.putFloat(key, value);
        editor.commit();
    }

    public boolean getPrefValue(String key, boolean def) {
        return sharedPref.getBoolean(key, def);
    }

    public void setPrefValue(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public long getPrefValue(String key, long def) {
        return sharedPref.getLong(key, def);
    }

    public void setPrefValue(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Passing null as the default selects this String overload, as AppUtils.isUserLogin does, and
     * returns null for a missing key.
     */
    public String getPrefValue(String key, String def) {
        return sharedPref.getString(key, def);
    }

    public void setPrefValue(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
}
