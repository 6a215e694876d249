/*
 * Uploads one document's extracted text and file in the background and records the outcome.
 * doInBackground works on the first document only when its status is 0, its MIME type is set and
 * its view holder is still alive. Web pages are first downloaded to a local text file; then the
 * size and daily quota are checked, and the text is extracted, trimmed and uploaded with progress.
 * onPostExecute reports the view holder and an error code to the fragment.
 */
package chat.myassistant.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import chat.myassistant.AiChatFragment;
import chat.myassistant.adapter.ChatAdapter;
import chat.myassistant.db.DbManager;
import chat.myassistant.model.Document;
import chat.myassistant.utils.AppConstants;
import chat.myassistant.utils.ContentUtils;
import chat.myassistant.utils.CountUtils;
import chat.myassistant.utils.FileUtils;
import chat.myassistant.utils.HttpUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Extracts the text of a document and uploads it, as long as the daily document quota allows it.
 */
public class UploadDocumentTask extends AsyncTask<Document, Integer, Boolean> {
    private static final String TAG = "UploadDocumentTask";

    private final WeakReference<TaskCallback> callbackWr;
    private final WeakReference<ChatAdapter.DocumentViewHolder> viewHolderWr;
    /**
     * The error code passed to the callback. It stays at its default 0 when the task returns early
     * without setting one, for example for an oversized file or an unsupported MIME type.
     */
    private int status;

    public UploadDocumentTask(AiChatFragment fragment, ChatAdapter.DocumentViewHolder viewHolder) {
        this.callbackWr = new WeakReference<>(fragment);
        this.viewHolderWr = new WeakReference<>(viewHolder);
    }

    @Override
    protected Boolean doInBackground(Document... documents) {
        Boolean isSuccess = false;
        Document doc = documents[0];

        ChatAdapter.DocumentViewHolder viewHolder = viewHolderWr.get();
        // The view holder supplies the Context; once the holder is collected, nothing is processed
        // and false is returned.
        Context context = viewHolder != null ? viewHolder.itemView.getContext() : null;
        if (doc.getStatus() == 0 && doc.getMime() != null && context != null) {
            try {
                // For text/html the URI is a web address. processUrl swaps it for a local file, so
                // the steps below read the downloaded text like any local file.
                if (doc.getMime().equals("text/html"))
                    processUrl(context, doc);
                Uri uri = Uri.parse(doc.getUri());
                long fileSize = ContentUtils.getContentSize(context, uri);
                Log.d(TAG, "fileSize:" + fileSize);
                if (fileSize > AppConstants.MAX_FILE_SIZE)
                    return isSuccess;

                if (canProceed(context)) {
                    String content = null;

                    if (doc.getMime().equals("application/pdf")) {
                        content = ContentUtils.extractPdf(context, uri);
                    } else if (doc.getMime().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                        content = ContentUtils.extractWord(context, uri);
                    } else if (doc.getMime().equals("text/html")) {
                        content = ContentUtils.extractText(context, uri);
                    } else {
                        return isSuccess;
                    }

                    if (content == null || content.trim().isEmpty()) {
                        status = AppConstants.ERROR_NO_TEXT;
                        return isSuccess;
                    }
                    Log.d(TAG, "text:" + content.length());
                    // Text longer than MAX_CONTENT_SIZE is cut to exactly that many characters,
                    // and the cut text is both stored on the document and sent.
                    if (content.length() > AppConstants.MAX_CONTENT_SIZE)
                        content = content.substring(0, AppConstants.MAX_CONTENT_SIZE);

                    doc.setContent(content);
                    Map<String, Object> params = new HashMap<>();
                    params.put("content", content);
                    params.put("groupId", "" + doc.getGroupId());
                    // Upload percentages go through publishProgress, so onProgressUpdate receives
                    // them on the UI thread.
                    JSONObject jsonObject = HttpUtils.uploadFile(context, uri, doc.getName(), doc.getMime(), params, percent ->
                            this.publishProgress(percent));
                    // Status 2 marks a successful upload. The remote name, size and id come from
                    // the server reply, and a missing key throws into the catch below.
                    doc.setStatus(2);
                    doc.setRemoteName(jsonObject.getString("name"));
                    doc.setFileSize(jsonObject.getInt("filesize"));
                    doc.setId(jsonObject.getInt("did"));
                    Log.d(TAG, doc.toString());
                    DbManager.getInstance().persistDocument(doc);
                    isSuccess = true;
                } else {
                    status = AppConstants.ERROR_CALL_LIMIT;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a downloaded page with no text, marks the document with
                // status 1 and persists it.
                doc.setStatus(1);
                DbManager.getInstance().persistDocument(doc);
                status = AppConstants.ERROR_EXCEPTION;
            }
        }
        return isSuccess;
    }

    /**
     * Download html from url; extract content and save to local, then it will be treated like normal html file.
     */
    private void processUrl(Context context, Document doc) throws IOException {

        String html = HttpUtils.callHttpGet(doc.getUri());
        Log.d(TAG, "html:" + html.length());
        org.jsoup.nodes.Document jDoc = Jsoup.parse(html);
        String content = jDoc.body().text();
        if(content.length() <= 0) {
            throw new IOException("No text found");
        }
        String uri = FileUtils.writeToFile(context, content);
        // The original URL is kept in the data field, while uri points at the local copy.
        doc.setData(doc.getUri());
        doc.setUri(uri);
    }

    // Allowed when fewer documents than the quota exist, or the oldest of the last quota-many is over 24 hours old
    private boolean canProceed(Context context) {

        int maxAllowed = CountUtils.getMaxByType(context, "TYPE_DOCUEMNT");
        List<Document> docs = DbManager.getInstance().getDocuments(maxAllowed, -1, false);
        long lastMili = -1;
        // lastMili is set only when the list holds exactly maxAllowed documents, and it uses the
        // creation time of the final element.
        if (docs.size() == maxAllowed)
            lastMili = docs.get(docs.size() - 1).getCreatedOn().getTime();

        if (lastMili == -1) {
            Log.d(TAG, "lastMili == -1, proceed");
            return true;
        }

        long now = System.currentTimeMillis();
        Log.d(TAG, "now:" + now + " lastMilli:" + lastMili);
        // 86400000 ms is 24 hours. With a quota of 3 and the third document created 25 hours ago,
        // the difference is 90000000, so the upload is allowed.
        if (now - lastMili > 86400000L) {
            Log.d(TAG, "Not within 24 hours, proceed.");
            return true;
        }

        Log.d(TAG, "Cannot proceed:" + maxAllowed);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        Log.d(TAG, "isSuccess:" + isSuccess);
        // The result is sent as an Object array of the view holder and status code, and only while
        // both the holder and the fragment are still alive; isSuccess itself is not passed on.
        if (viewHolderWr.get() != null && callbackWr.get() != null)
            callbackWr.get().onTaskCompleted(TaskCallback.TASK_UPLOAD_DOCUMENT, new Object[]{viewHolderWr.get(), status});
    }

    private void publishProgressOnUi(int percent) {
        if (viewHolderWr.get() == null)
            return;
    }

    protected void onProgressUpdate(Integer... progress) {
        publishProgressOnUi(progress[0]);
    }
}
