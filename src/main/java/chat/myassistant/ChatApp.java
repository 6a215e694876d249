/*
 * Sets up the database and preference singletons once per process, before any activity is created,
 * calling getInstance and then init on each.
 */
package chat.myassistant;

import android.app.Application;

import chat.myassistant.db.DbManager;
import chat.myassistant.utils.CfManager;

public class ChatApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Init DbManager
        DbManager.getInstance();
        DbManager.init(this);

        // Init CfManager
        CfManager.getInstance();
        CfManager.init(this);
    }
}
