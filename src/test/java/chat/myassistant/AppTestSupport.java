package chat.myassistant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import chat.myassistant.ad.MyInterstitialAd;
import chat.myassistant.backend.BackendServer;
import chat.myassistant.db.DbManager;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.CountUtils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

/**
 * Shared by the tests: the backend stand-in runs for each test class and the app is pointed at it;
 * the app's process-wide singletons are dropped after each test, as a new process would start.
 */
public abstract class AppTestSupport {
    protected static BackendServer server;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("myassistant.base.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts MainActivity and waits for its first sync, which brings the server's quotas. */
    protected void startApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> CountUtils.countJson != null);
    }

    @After
    public void resetProcess() throws Exception {
        setStatic(DbManager.class, "instance", null);
        setStatic(CfManager.class, "instance", null);
        CountUtils.countJson = null;
        MyInterstitialAd.release();
        // The activities of a test are never destroyed, so AppCompat still counts them as live; a
        // night-mode change in a later test would recreate them on a looper that was reset.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, giving background work up to 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
