package chat.myassistant.utils;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Applies the app theme chosen in settings as AppCompat's night mode.
 */
public class ThemeUtils {

    /**
     * Takes a value of R.array.theme_values: "light", "dark" or "system". Anything else follows
     * the system, like "system".
     */
    public static void setTheme(String value) {
        if ("light".equals(value)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if ("dark".equals(value)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
