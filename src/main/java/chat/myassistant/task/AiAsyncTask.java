/*
 * Runs one chat or image request off the main thread, choosing the path from the type of
 * objects[1]. Each path checks a rolling 24-hour quota against local rows, saves the item with
 * status 0, posts a JSON payload through HttpUtils, copies the response onto the item and saves it
 * again. Any exception saves the item with status 1 instead. The outcome code is held in the
 * status field, set in the background and read in onPostExecute. onPostExecute passes the item and
 * that code to the callback if the weak reference still holds it. After either path, whatever the
 * outcome, preference counters in CfManager are adjusted.
 */
package chat.myassistant.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import chat.myassistant.AiFragment;
import chat.myassistant.db.DbManager;
import chat.myassistant.model.AiContent;
import chat.myassistant.model.Conversation;
import chat.myassistant.model.Document;
import chat.myassistant.model.Image;
import chat.myassistant.utils.AppConstants;
import chat.myassistant.utils.AppUtils;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.CountUtils;
import chat.myassistant.utils.FileUtils;
import chat.myassistant.utils.HttpUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiAsyncTask extends AsyncTask<Object, Integer, AiContent> {

    private static final String TAG = "AiAsyncTask";

    /**
     * Weak, so the fragment can be collected while the request runs; the callback is then skipped.
     */
    private final WeakReference<TaskCallback> callbackWr;
    /**
     * Code passed to the callback: the response status for chat, the saved image status on image
     * success, ERROR_CALL_LIMIT when the quota refuses, and ERROR_EXCEPTION on failure. It stays 0
     * when objects[1] matches neither type.
     */
    private int status;

    public AiAsyncTask(AiFragment aiFragment) {
        callbackWr = new WeakReference<>(aiFragment);
    }

    @Override
    protected AiContent doInBackground(Object... objects) {
        // objects[0] must be a Context. On the Conversation path objects[2] is read
        // unconditionally, so the array needs three elements there; anything that is not a
        // Document, including null, means no attached document.
        Context context = (Context) objects[0];
        Object object = objects[1];

        AiContent aiContent = null;
        if (object instanceof Conversation) {
            Object object2 = objects[2];
            Document document = (object2 instanceof Document) ? (Document) object2 : null;

            aiContent = processChat(context, (Conversation) object, document);
            // Runs even when the quota check refused the request or the request failed.
            updatePrefCount("TYPE_CHAT");
        } else if (object instanceof Image) {
            aiContent = processImage(context, (Image) object);
            updatePrefCount("TYPE_IMAGE");
        }
        return aiContent;
    }

    private AiContent processImage(Context context, Image image) {
        try {
            if (canProceed(context, "TYPE_IMAGE")) {
                // Saved with status 0 before the network call, so the row exists, and failure
                // handling has a row to update, even if the call throws.
                image.setStatus(0);
                DbManager.getInstance().persistImage(image);

                String prompt = image.getPrompt();

                JSONObject requestPayload = new JSONObject();
                requestPayload.put("promp", prompt);
                requestPayload.put("source", image.getSource());
                requestPayload.put("channel", "Android");
                requestPayload.put("app", AppUtils.getPackageName(context));
                requestPayload.put("group_id", image.getGroupId());

                // The result must contain url, and iid when url is valid; a missing key throws
                // from getString or getInt and lands in the catch below.
                JSONObject result = HttpUtils.callHttpPost("images", prompt, requestPayload.toString());

                // extract response
                String imageUrl = result.getString("url");
                Log.d(TAG, "imageUrl:" + imageUrl);

                // A value that is not a valid URL is kept as the error message, and the thrown
                // exception sends control to the failure handling that saves status 1.
                if (URLUtil.isValidUrl(imageUrl)) {
                    int iid = result.getInt("iid");

                    image.setRemoteId(iid);

                    image.setUrl(imageUrl);
                    image.setStatus(2);

                    // write image to local file
                    URL url = new URL(imageUrl);
                    Bitmap bitmap;
                    // The stream is closed after decoding. FileUtils.insert's result is stored as
                    // a string path, and the bitmap stays on the object for the caller.
                    try (InputStream in = url.openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    image.setPath(FileUtils.insert(context, bitmap).toString());
                    image.setBitmap(bitmap);

                    // persist image
                    DbManager.getInstance().persistImage(image);

                    status = image.getStatus();
                } else {
                    image.setErrorMsg(imageUrl);
                    throw new RuntimeException("Error to process");
                }
            } else {
                status = AppConstants.ERROR_CALL_LIMIT;
            }
        } catch (Exception e) {
            if (image != null) {
                image.setStatus(1);
                DbManager.getInstance().persistImage(image);
            }
            status = AppConstants.ERROR_EXCEPTION;
            e.printStackTrace();
        }
        return image;
    }

    private AiContent processChat(Context context, Conversation conversation, Document document) {
        try {
            if (canProceed(context, "TYPE_CHAT")) {
                // Up to five status-2 turns of the same group, newest first. They are read before
                // the new question is saved with status 0, which this filter would exclude anyway.
                List<Conversation> history = DbManager.getInstance().getConversations(5, conversation.getGroupId(), false);

                conversation.setStatus(0);
                DbManager.getInstance().persistConversation(conversation);

                String qs = conversation.getQuestion();
                List<String> conversationItems = new ArrayList<>();
                int length = qs.length();
                // Walks history from newest to oldest and stops at the first turn older than the
                // attached document, so earlier turns are left out of the request. Each complete
                // turn adds its answer, then its question, both Base64-encoded. The running length
                // starts at the new question's length, and once it passes 2000 the loop stops
                // after that turn. Example: a 300-character question and turns of 900 and 1000
                // characters give 1200, then 2200, so both turns are included and the loop ends.
                for (int i = 0; i < history.size(); i++) {
                    Conversation item = history.get(i);
                    if (document != null && item.getCreatedOn().getTime() < document.getCreatedOn().getTime()) {
                        break;
                    }
                    String question = item.getQuestion();
                    String answer = item.getAnswer();
                    if (!TextUtils.isEmpty(question) && !TextUtils.isEmpty(answer)) {
                        length = length + question.length() + answer.length();
                        conversationItems.add(Base64.encodeToString(answer.getBytes(), Base64.DEFAULT));
                        conversationItems.add(Base64.encodeToString(question.getBytes(), Base64.DEFAULT));
                        if (length > 2000) {
                            break;
                        }
                    }
                }
                // Reversing turns the newest-first [a2, q2, a1, q1] into oldest-first [q1, a1, q2,
                // a2], and the new question goes last. Base64 output has no '|', so the join
                // separator cannot occur inside an item.
                Collections.reverse(conversationItems);
                conversationItems.add(Base64.encodeToString(qs.getBytes(), Base64.DEFAULT));

                String query = String.join("|", conversationItems);
                Log.d(TAG, "query:" + query);

                JSONObject requestPayload = new JSONObject();
                requestPayload.put("question", query);
                requestPayload.put("source", conversation.getSource());
                requestPayload.put("aid", conversation.getAid());
                requestPayload.put("channel", "Android");
                requestPayload.put("engine", conversation.getEngine());
                requestPayload.put("app", AppUtils.getPackageName(context));
                requestPayload.put("group_id", conversation.getGroupId());

                JSONArray docIds = new JSONArray();
                if (document != null) {
                    docIds.put(document.getId());
                }
                // docIds is always sent, as an empty array when no document is attached.
                requestPayload.put("docIds", docIds);

                JSONObject result = HttpUtils.callHttpPost("gpts", query, requestPayload.toString());

                // extract response
                String answer = result.getString("answer");
                // The response's status becomes both the stored conversation status and the task's
                // result code.
                int statusCode = result.getInt("status");
                int qid = result.getInt("qid");

                Log.d(TAG, "answer:" + answer + ", status:" + statusCode);

                conversation.setRemoteId(qid);
                conversation.setAnswer(answer);
                conversation.setStatus(statusCode);

                // persist conversation
                DbManager.getInstance().persistConversation(conversation);

                status = statusCode;
            } else {
                status = AppConstants.ERROR_CALL_LIMIT;
            }
        } catch (Exception e) {
            if (conversation != null) {
                conversation.setStatus(1);
                DbManager.getInstance().persistConversation(conversation);
            }
            status = AppConstants.ERROR_EXCEPTION;
            e.printStackTrace();
        }
        return conversation;
    }

    /**
     * Sliding quota: fetches the newest max status-2 rows of the type. If there are fewer than max
     * rows, the request may proceed; otherwise the oldest of those rows must be over 24 hours old.
     * Example: max 10, with the tenth most recent chat 25 hours old, proceeds; at 23 hours it is
     * refused. A max of 0 or an unknown type refuses. A failed query returns an empty list and so
     * proceeds.
     */
    private boolean canProceed(Context context, String type) {
        boolean canProceed = false;
        long lastMili = -1;

        int max = CountUtils.getMaxByType(context, type);
        if (max == 0) {
            return false;
        }

        if (type.equals("TYPE_CHAT")) {
            List<Conversation> list = DbManager.getInstance().getConversations(max, -1, false);

            // execute query to check count of queries within 24 hours
            if (list.size() == max) {
                lastMili = list.get(max - 1).getCreatedOn().getTime();
            }
        } else if (type.equals("TYPE_IMAGE")) {
            List<Image> list = DbManager.getInstance().getImages(max);
            if (list.size() == max) {
                lastMili = list.get(max - 1).getCreatedOn().getTime();
            }
        } else {
            return false;
        }
        Log.d(TAG, "lastMili:" + lastMili + " max:" + max);
        if (lastMili == -1) {
            canProceed = true;
            Log.d(TAG, "lastMili == -1, proceed.");
        } else {
            long nowMili = System.currentTimeMillis();
            Log.d(TAG, "now:" + nowMili + " lastMilli:" + lastMili);
            // 24 * 60 * 60 * 1000L is 86,400,000 ms; the L keeps the multiplication in long
            // arithmetic.
            if ((nowMili - lastMili) > 24 * 60 * 60 * 1000L) {
                canProceed = true;
                Log.d(TAG, "Not within 24 hours, proceed.");
            } else {
                Log.d(TAG, "Cannot proceed:" + max);
            }
        }
        return canProceed;
    }

    private void updatePrefCount(String type) {
        // adjust pref count
        if (type.equals("TYPE_CHAT")) {
            int count = CfManager.getInstance().getPrefValue("PREF_CHAT_ADS_REWARD_COUNT", 0);
            Log.d(TAG, "Chat ad reward:" + count);
            if (count > 0) {
                CfManager.getInstance().setPrefValue("PREF_CHAT_ADS_REWARD_COUNT", --count);
            }
        } else if (type.equals("TYPE_IMAGE")) {
            int count = CfManager.getInstance().getPrefValue("PREF_IMAGE_ADS_REWARD_COUNT", 0);
            Log.d(TAG, "Image ad reward:" + count);
            if (count > 0) {
                CfManager.getInstance().setPrefValue("PREF_IMAGE_ADS_REWARD_COUNT", --count);
            }
        }
        // api count
        int count = CfManager.getInstance().getPrefValue("PREF_API_CALL_COUNT", 0);
        CfManager.getInstance().setPrefValue("PREF_API_CALL_COUNT", ++count);
    }

    @Override
    protected void onPostExecute(AiContent aiContent) {
        Log.d(TAG, "onPostExecute()");
        if (callbackWr.get() != null) {
            // TASK_API_CALL identifies this task to the callback. The payload is {content,
            // status}, and content can be null when objects[1] was neither type.
            callbackWr.get().onTaskCompleted(TaskCallback.TASK_API_CALL, new Object[]{aiContent, status});
        }
    }
}
