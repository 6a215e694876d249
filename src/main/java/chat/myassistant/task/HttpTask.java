/*
 * Runs a JSON POST request off the main thread and hands the reply to a weakly held callback.
 * doInBackground turns the parameter map into a JSON object and sends it with the path and content
 * through HttpUtils.callHttpPost. onPostExecute then reports the result under TYPE_HTTP_CALL.
 */
package chat.myassistant.task;

import android.os.AsyncTask;
import android.util.Log;

import chat.myassistant.utils.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<Object, Void, JSONObject> {

    private static final String TAG = "HttpTask";
    /**
     * Held weakly so a pending request does not keep the callback's owner alive; if the owner has
     * been collected, the result is dropped.
     */
    private final WeakReference<TaskCallback> callbackWr;

    public HttpTask(TaskCallback callback) {
        this.callbackWr = new WeakReference<>(callback);
    }

    @Override
    protected JSONObject doInBackground(Object... args) {
        // The arguments are positional: [0] path, [1] the signed content, [2] the parameter map.
        String path = (String) args[0];
        String content = (String) args[1];
        Map<String, Object> map = (Map<String, Object>) args[2];
        JSONObject res = null;
        try {
            JSONObject jsonObject = new JSONObject();
            Log.d(TAG, "path:" + path);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Log.d(TAG, entry.getKey() + ":" + entry.getValue());
                // A list value is read as a list of maps, and each map becomes one JSON object in
                // an array. An empty list adds no key at all, so a map holding an empty list under
                // "items" produces no "items" key.
                if (entry.getValue() instanceof List) {
                    List<Map<String, Object>> items = (List) entry.getValue();
                    if (items.size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        jsonObject.put(entry.getKey(), jsonArray);
                        for (Map<String, Object> objectMap : items) {
                            JSONObject itemJson = new JSONObject();
                            jsonArray.put(itemJson);
                            for (Map.Entry<String, Object> objectEntry : objectMap.entrySet()) {
                                itemJson.put(objectEntry.getKey(), objectEntry.getValue());
                            }
                        }
                    }
                } else
                    jsonObject.put(entry.getKey(), entry.getValue());
            }
            res = HttpUtils.callHttpPost(path, content, jsonObject.toString());

            Log.d(TAG, res.toString());
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return res;
    }


    @Override
    protected void onPostExecute(JSONObject json) {
        if (callbackWr.get() != null)
            callbackWr.get().onTaskCompleted(TaskCallback.TYPE_HTTP_CALL, json);
    }
}
