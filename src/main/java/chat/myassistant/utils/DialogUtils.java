/*
 * Builds and shows the app's Material alert dialogs and hands the user's choice back through
 * Kotlin function callbacks or through MainActivity navigation methods. Each method creates a
 * fresh builder, may inflate a layout and read its views inside button lambdas, then shows the
 * dialog at once. Every method is void, so callers can only continue inside a callback. Three
 * methods share a layout with a "don't show again" checkbox and use CfManager preference flags to
 * skip the dialog on later calls. Buttons need no close code of their own because an alert dialog
 * closes after its button listener runs.
 */
package chat.myassistant.utils;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import chat.myassistant.MainActivity;
import chat.myassistant.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.aldalio.module.iap.utils.BillUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class DialogUtils {

    /**
     * Asks for a URL in a text field and passes the typed string to action when OK is pressed. An
     * empty entry does nothing and the dialog simply closes, so action only ever receives a
     * non-empty string. The field is looked up before show, so the OK lambda reads the same view
     * instance that is displayed.
     */
    public static void showEnterUrlDialog(Context context, LayoutInflater inflater, Function1 action) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        View dialogView = inflater.inflate(R.layout.dialog_web_url, null);
        TextInputEditText urlEt = dialogView.findViewById(R.id.url_et);
        dialog.setTitle(R.string.enter_url)
                .setView(dialogView)
                .setPositiveButton("OK", (d, w) -> {
                    String url = urlEt.getText().toString();
                    if (url == null || url.isEmpty()) {
                    } else {
                        action.invoke(url);
                    }
                })
                .setNegativeButton("Cancel", (d, w) -> {
                    d.dismiss();
                })
                .show();
    }

    /**
     * Lets the user pick a share mode from a radio group and reports it to action as an integer
     * code. When showImageShare is false, the third and fourth children of the group are hidden by
     * position, so the layout's child order must match that.
     */
    public static void confirmShare(Context context, LayoutInflater inflater, boolean showImageShare, Function1 action) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        View dialogView = inflater.inflate(R.layout.dialog_share, null);
        RadioGroup modeRg = dialogView.findViewById(R.id.mode_rg);
        if (!showImageShare) {
            modeRg.getChildAt(2).setVisibility(View.GONE);
            modeRg.getChildAt(3).setVisibility(View.GONE);
        }
        dialog.setTitle("Share")
                .setView(dialogView)
                .setNegativeButton("Cancel", (d, w) -> {
                    d.dismiss();
                })
                .setPositiveButton("OK", (d, w) -> {
                    // getCheckedRadioButtonId gives -1 when nothing is selected, which fails every
                    // comparison and yields code 3. Selecting private_rb, for example, yields 1.
                    int mode = modeRg.getCheckedRadioButtonId();
                    // 0 public, 1 private, 2 image, 3 any other choice
                    int modeCode = (mode == R.id.public_rb) ? 0 :
                            (mode == R.id.private_rb) ? 1 :
                                    (mode == R.id.image_rb) ? 2 :
                                            3;
                    action.invoke(modeCode);
                })
                .show();
    }

    /**
     * Shows the URL inside explanatory text with a Copy button that puts only the bare URL, not
     * the sentence, on the clipboard.
     */
    public static void showShareUrl(Context context, LayoutInflater inflater, String url) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        View dialogView = inflater.inflate(R.layout.dialog_share_url, null);
        TextView shareUrlTv = dialogView.findViewById(R.id.share_url_tv);
        // The auto-link mask must be set before setText, because TextView scans for links when the
        // text is assigned. The movement method then makes the detected link tappable.
        shareUrlTv.setAutoLinkMask(Linkify.WEB_URLS);
        shareUrlTv.setText("You can share this url with your friends: " + url);
        shareUrlTv.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setTitle("Share URL")
                .setView(dialogView)
                .setPositiveButton("Copy", (d, w) -> {
                    ShareUtils.copyText(context, url);
                })
                .show();
    }

    /**
     * Reuses the share URL layout but without auto-linking, so the URL stays plain text. Its
     * single button copies the URL and then passes the same string to ShareUtils.shareText.
     */
    public static void showInviteDialog(Activity context, LayoutInflater inflater, String url) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        View dialogView = inflater.inflate(R.layout.dialog_share_url, null);
        TextView shareUrlTv = dialogView.findViewById(R.id.share_url_tv);
        shareUrlTv.setText("You can share this url with your friends, both of you will get award when installed and logged in the app/web: " + url);
        dialog.setTitle("Share URL")
                .setView(dialogView)
                .setPositiveButton("Copy and Share", (d, w) -> {
                    ShareUtils.copyText(context, url);
                    ShareUtils.shareText(context, url);
                })
                .show();
    }

    /**
     * Runs action directly when the user has ticked the checkbox on an earlier showing. Otherwise
     * it shows the upload explanation and runs action only on OK.
     */
    public static void confirmForDocument(Context context, LayoutInflater inflater, Function0 action) {
        boolean value = CfManager.getInstance().getPrefValue("PREF_NOT_SHOW_DOCUMENT_AGAIN", false);
        if(value) {
            action.invoke();
            return;
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        View dialogView = inflater.inflate(R.layout.dialog_with_show_again, null);
        TextView summaryTv = dialogView.findViewById(R.id.dialog_summary);
        CheckBox showCb = dialogView.findViewById(R.id.again_cb);
        summaryTv.setText(R.string.upload_document_summary);
        // The flag is written as soon as the box is ticked, before any button is pressed, so it
        // persists even if the user then cancels. Unticking does not clear it.
        showCb.setOnCheckedChangeListener((cb, on) -> {
            if(on) {
                CfManager.getInstance().setPrefValue("PREF_NOT_SHOW_DOCUMENT_AGAIN", true);
            }
        });
        dialog.setTitle(R.string.upload_document)
                .setView(dialogView)
                .setNegativeButton("Cancel", (d, w) -> {
                    d.dismiss();
                })
                .setPositiveButton("OK", (d, w) -> {
                    action.invoke();
                })
                .show();
    }

    //gpt4 premium dialog
    public static void showGpt4PremiumDialog(MainActivity context) {
        // Takes MainActivity rather than Context because its only button opens the billing screen
        // through showBillFrag. There is no cancel button.
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        dialog.setTitle("GPT4 Premium")
                .setMessage("Due to higher cost of GPT-4 (30x higher than GPT-3), this service is available for premium users only.")
                .setPositiveButton("Premium", (d, w) -> {
                    context.showBillFrag();
                })
                .show();
    }

    /**
     * Same gate as confirmForDocument but with its own preference key, so silencing this dialog
     * leaves the document and reminder dialogs unaffected.
     */
    public static void confirmForGpt4(Context context, LayoutInflater inflater, Function0 action) {
        boolean value = CfManager.getInstance().getPrefValue("PREF_NOT_SHOW_GPT4_CONFIRM_AGAIN", false);
        if(value) {
            action.invoke();
            return;
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        View dialogView = inflater.inflate(R.layout.dialog_with_show_again, null);
        TextView summaryTv = dialogView.findViewById(R.id.dialog_summary);
        CheckBox showCb = dialogView.findViewById(R.id.again_cb);
        summaryTv.setText(R.string.gpt_slow_summary);
        showCb.setOnCheckedChangeListener((cb, on) -> {
            if(on) {
                CfManager.getInstance().setPrefValue("PREF_NOT_SHOW_GPT4_CONFIRM_AGAIN", true);
            }
        });
        dialog.setTitle(R.string.gpt_slow)
                .setView(dialogView)
                .setNegativeButton("Cancel", (d, w) -> {
                    d.dismiss();
                })
                .setPositiveButton(R.string.use_gpt4, (d, w) -> {
                    action.invoke();
                })
                .show();
    }

    /**
     * Informational form of the GPT-4 notice with no callback and only an OK button. It returns
     * without showing anything once its separate reminder flag is set.
     */
    public static void remindForGpt4(Context context, LayoutInflater inflater) {
        boolean value = CfManager.getInstance().getPrefValue("PREF_NOT_SHOW_GPT4_REMINDER_AGAIN", false);
        if(value) {
            return;
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        View dialogView = inflater.inflate(R.layout.dialog_with_show_again, null);
        TextView summaryTv = dialogView.findViewById(R.id.dialog_summary);
        CheckBox showCb = dialogView.findViewById(R.id.again_cb);
        summaryTv.setText(R.string.gpt_slow_summary);
        showCb.setOnCheckedChangeListener((cb, on) -> {
            if(on) {
                CfManager.getInstance().setPrefValue("PREF_NOT_SHOW_GPT4_REMINDER_AGAIN", true);
            }
        });
        dialog.setTitle(R.string.gpt_slow)
                .setView(dialogView)
                .setPositiveButton("OK", (d, w) -> {
                    d.dismiss();
                })
                .show();
    }

    /**
     * On OK it opens settings by passing true to showSettingsFrag, the same call the guest branch
     * of showUsageAction makes for its Login button.
     */
    public static void showUploadLogin(MainActivity context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.user_login)
                .setMessage(R.string.user_login_summary)
                .setPositiveButton("OK", (d, w) -> {
                    context.showSettingsFrag( true);
                })
                .show();
    }


    /**
     * The delete and logout dialogs below share one shape: Yes runs action, No only dismisses, and
     * the title and message come from resources.
     */
    public static void confirmDeleteConversationDialog(Context context, Function0 action) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_conversation)
                .setMessage(R.string.delete_conversation_summary)
                .setPositiveButton("Yes", (d, w) -> {
                    action.invoke();
                })
                .setNegativeButton("No", (d, w) -> {
                    d.dismiss();
                })
                .show();
    }

    public static void confirmLogout(Context context, Function0 action) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_summary)
                .setPositiveButton("Yes", (d, w) -> {
                    action.invoke();
                })
                .setNegativeButton("No", (d, w) -> {
                    d.dismiss();
                })
                .show();
    }


    public static void confirmDeleteImageDialog(Context context, Function0 action) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_image)
                .setMessage(R.string.delete_image_summary)
                .setPositiveButton("Yes", (d, w) -> {
                    action.invoke();
                })
                .setNegativeButton("No", (d, w) -> {
                    d.dismiss();
                })
                .show();
    }

    public static void confirmDeleteDocument(Context context, Function0 action) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_document)
                .setMessage(R.string.delete_document_summary)
                .setPositiveButton("Yes", (d, w) -> {
                    action.invoke();
                })
                .setNegativeButton("No", (d, w) -> {
                    d.dismiss();
                })
                .show();
    }

    public static void confirmDeleteGroupDialog(Context context, Function0 action) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_group)
                .setMessage(R.string.delete_group_summary)
                .setPositiveButton("Yes", (d, w) -> {
                    action.invoke();
                })
                .setNegativeButton("No", (d, w) -> {
                    d.dismiss();
                })
                .show();
    }

    /**
     * Tells the user that the limit for usageType has been reached and picks the message by
     * account state in priority order: premium first, then logged in, then guest. usageMax comes
     * from CountUtils and appears only in the text.
     */
    public static void showUsageAction(MainActivity activity, String usageType) {
        int usageMax = CountUtils.getMaxByType(activity, usageType);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        boolean isPremium = BillUtils.INSTANCE.isPremiumUser(activity);
        boolean isLogin = AppUtils.isUserLogin();

        // Premium users get a message with no buttons, since neither upgrade nor login applies to
        // them.
        if(isPremium) {
            dialog.setTitle("Exceed max usage")
                    .setMessage("Please contact us if you need more usage.")
                    .show();
        } else if (isLogin) {
            dialog.setTitle("Exceed max usage")
                    .setMessage("You can use up to " + usageMax + " times per day. \n"
                            + "Do you want to become a premium user to increase the limit?")
                    .setPositiveButton("Premium", (d, w) -> {
                        activity.showBillFrag();
                    })
                    .show();
        }
        else {
            // Guests are offered both paths. With usageMax 5 the text reads "up to 5 times" and "2
            // x 5 times". Premium sits on the neutral button, so Login is the positive action.
            dialog.setTitle("Exceed max usage")
                    .setMessage("You can use up to " + usageMax + " times per day. \n"
                            + "Do you want to become a premium user to increase the limit? \n"
                            + "Or Login to double the free usage limit (2 x " + usageMax + " times) per day? ")
                    .setNeutralButton("Premium", (d, w) -> {
                        activity.showBillFrag();
                    })
                    .setPositiveButton("Login", (d, w) -> {
                        activity.showSettingsFrag( true);
                    })
                    .show();
        }
    }

     /**
      * The Update button calls the single-argument FeedbackUtils.goRate, which opens the app's
      * store listing instead of a rating prompt.
      */
     public static void showAppUpdate(Activity context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("New version available")
                .setMessage("Please update to the latest version.")
                .setPositiveButton("Update", (d, w) -> {
                    FeedbackUtils.goRate(context);
                })
                .show();
     }

}
