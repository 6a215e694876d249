package chat.myassistant.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aldalio.module.iap.utils.BillUtils;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Fetches this installation's usage counts from the server into CountUtils.countJson.
 */
public class SyncUtils {
    private static final String TAG = "SyncUtils";

    /**
     * Posts the installation id, access token, referrer and purchase token on a background thread.
     * countJson changes only on success. The callback, when not null, then runs on the main thread,
     * after a failure too.
     */
    public static void sync(Context context, String installationId, Function0<Unit> callback) {
        new Thread(() -> {
            try {
                CfManager cfManager = CfManager.getInstance();
                JSONObject body = new JSONObject();
                body.put("source", installationId == null ? JSONObject.NULL : installationId);
                body.put("access_token", cfManager.getPrefValue(CfManager.PREF_ACCESS_TOKEN, ""));
                body.put("referrer", cfManager.getPrefValue(CfManager.PREF_REFERRER, ""));
                body.put("purchase_token", BillUtils.INSTANCE.getPurchaseToken(context));

                CountUtils.countJson = HttpUtils.callHttpPost(AppConstants.PATH_SYNC, installationId, body.toString());
                Log.d(TAG, "countJson:" + CountUtils.countJson);
            } catch (Exception e) {
                Log.e(TAG, "sync failed: " + e);
            }
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(callback::invoke);
            }
        }).start();
    }
}
