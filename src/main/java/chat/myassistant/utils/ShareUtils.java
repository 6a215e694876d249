package chat.myassistant.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import chat.myassistant.AiFragment;
import chat.myassistant.MainActivity;
import chat.myassistant.R;
import chat.myassistant.model.Conversation;
import chat.myassistant.model.DisplayItem;
import chat.myassistant.model.Image;
import chat.myassistant.task.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clipboard, system share sheet and server share links. Share types 0 (public) and 1 (private)
 * post to PATH_SHARE_ADD; the reply {"link"} reaches the fragment's onTaskCompleted(1, ...).
 */
public class ShareUtils {

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        ToastUtils.show(context, context.getString(R.string.toast_content_copied));
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareApp(Activity activity) {
        shareText(activity, AppConstants.GP_WEB_URL + activity.getPackageName());
    }

    public static void sharePdf(Activity activity, Uri uri) {
        shareStream(activity, uri, "application/pdf");
    }

    public static void shareImage(Activity activity, Uri uri) {
        shareStream(activity, uri, "image/jpeg");
    }

    /**
     * The image's stored path is the content Uri of its saved copy.
     */
    public static void shareImage(Activity activity, Image image) {
        shareImage(activity, Uri.parse(image.getPath()));
    }

    /**
     * Shares the answered conversations (status 2) of the list as a link. Body: type "chat", mode,
     * source, access_token and items of {qid, question, answer}; the signed content is "chat".
     */
    public static void shareConversations(AiFragment fragment, int type, List<DisplayItem> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DisplayItem item : items) {
            if (item instanceof Conversation && ((Conversation) item).getStatus() == 2) {
                Conversation conversation = (Conversation) item;
                Map<String, Object> map = new HashMap<>();
                map.put("qid", conversation.getRemoteId());
                map.put("question", conversation.getQuestion());
                map.put("answer", conversation.getAnswer());
                list.add(map);
            }
        }
        postShare(fragment, "chat", type, list);
    }

    /**
     * Shares one image as a link. Body: type "image", mode, source, access_token and one item of
     * {iid, prompt, url}; the signed content is "image".
     */
    public static void shareImage(AiFragment fragment, int type, Image image) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("iid", image.getRemoteId());
        map.put("prompt", image.getPrompt());
        map.put("url", image.getUrl());
        list.add(map);
        postShare(fragment, "image", type, list);
    }

    private static void postShare(AiFragment fragment, String shareType, int mode, List<Map<String, Object>> items) {
        fragment.showBusy();
        Map<String, Object> params = new HashMap<>();
        params.put("type", shareType);
        params.put("mode", mode);
        params.put("source", ((MainActivity) fragment.getActivity()).getInstallationId());
        params.put("access_token", CfManager.getInstance().getPrefValue(CfManager.PREF_ACCESS_TOKEN, ""));
        params.put("items", items);
        new HttpTask(fragment).execute(AppConstants.PATH_SHARE_ADD, shareType, params);
    }

    private static void shareStream(Activity activity, Uri uri, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
