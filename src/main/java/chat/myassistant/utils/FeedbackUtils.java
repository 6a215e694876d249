/*
 * Routes a user's rating either to the app's store listing or to an email feedback draft, and
 * counts each accepted prompt in a preference. goRate with a rating shows the prompt and, on Yes,
 * increments the count, then calls goRate(Activity) or goFeedback. Both of those use
 * getPackageInfo and do nothing when it returns null.
 */
package chat.myassistant.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import chat.myassistant.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class FeedbackUtils {

    public static void goRate(FragmentActivity activity, float rating) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        // Ratings of 4 or more lead to the store and lower ones to email, so a rating of 3.5 shows
        // the email prompt. No closes the dialog without counting.
        if (rating >= 4) {
            dialog.setTitle("Rate")
                    .setMessage("Would you please give us 5 stars?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", (d, w) -> {
                        increaseRatingCount();
                        goRate(activity);
                    })
                    .show();
        } else {
            dialog.setTitle("Rate")
                    .setMessage("Would you please give us feedback through Email?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", (d, w) -> {
                        increaseRatingCount();
                        goFeedback(activity);
                    })
                    .show();
        }
    }

    /**
     * Read-modify-write on PREF_RATING_COUNT, starting from 0 when the value is unset.
     */
    private static void increaseRatingCount() {
        int ratingCount = CfManager.getInstance().getPrefValue("PREF_RATING_COUNT", 0);
        CfManager.getInstance().setPrefValue("PREF_RATING_COUNT", ratingCount + 1);
    }

    public static void goRate(Activity activity) {
        PackageInfo pi = getPackageInfo(activity);
        if (pi != null && pi.packageName != null) {
            String packageName = pi.packageName;
            try {
                // The market scheme opens an installed store app. If starting it throws, for
                // instance because no app handles that scheme, the same listing is opened through
                // the web URL.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (Exception e) {
                e.printStackTrace();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    public static void goFeedback(Activity activity) {
        PackageInfo pi = getPackageInfo(activity);
        if (pi != null) {
            // The subject carries the package name, version name and SDK level, separated by
            // spaces, so each report identifies the build it came from.
            String packageInfo = pi.packageName + " " + pi.versionName + " " + Build.VERSION.SDK_INT;
            String email = activity.getString(R.string.feedback_email);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to apps that handle mail.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback:" + packageInfo);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback details here.");
            activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
    }

    /**
     * Returns null instead of throwing when the package is not found.
     */
    private static PackageInfo getPackageInfo(Activity activity) {
        PackageInfo pi;
        try {
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
        }
        return pi;
    }
}
