/*
 * Computes usage limits for chat, image and document use from the static countJson settings plus
 * the user's state. Premium users get only the premium award; other users get the basic, login and
 * referral awards added together, each read from countJson. Until countJson is assigned, each
 * award defaults to 1. Once it is set, a key missing from it reads as 0 through optInt.
 */
package chat.myassistant.utils;

import android.content.Context;
import android.util.Log;

import com.aldalio.module.iap.utils.BillUtils;

import org.json.JSONObject;

public class CountUtils {
    private static final String TAG = "CountUtils";

    /**
     * Shared, mutable and assigned from outside this class. Every getter reads it on each call, so
     * the limits change as soon as it is replaced.
     */
    public static JSONObject countJson;

    /**
     * Dispatches on the type string. Documents use fixed caps of 15 for premium users and 3
     * otherwise, and any unrecognized type gets 0.
     */
    public static int getMaxByType(Context context, String type) {
        int max = 0;
        if (type.equals(AppConstants.TYPE_CHAT)) {
            max = getTotalChatCount(context);
        } else if (type.equals(AppConstants.TYPE_IMAGE)) {
            max = getTotalImageCount(context);
        } else if (type.equals(AppConstants.TYPE_DOCUMENT)) {
            // documents
            if (BillUtils.INSTANCE.isPremiumUser(context)) {
                max = 15;
            } else {
                max = 3;
            }
        }
        Log.d(TAG, "getMaxByType() max:" + max + ", type:" + type);
        return max;
    }

    public static int getTotalChatCount(Context context) {
        if (BillUtils.INSTANCE.isPremiumUser(context)) {
            return getPremiumChatCount(context);
        }
        // Take countJson {basicChat:3, loginChat:2, referChat:1, referrer:r, refer_count:2} and a
        // logged-in non-premium user: 3 + 2 + (1 + 2*1) = 8. With countJson null and the user
        // logged out: 1 + 0 + 0 = 1.
        return getBasicChatCount() + getLoginChatCount(context) + getReferChatCount(context);
    }

    public static int getBasicChatCount() {
        int count = 1;
        if (countJson != null) {
            count = countJson.optInt("basicChat");
        }
        return count;
    }

    public static int getLoginChatCount(Context context) {
        int count = 0;
        if (AppUtils.isUserLogin()) {
            count = getLoginChatAward();
        }
        return count;
    }

    public static int getLoginChatAward() {
        int count = 1;
        if (countJson != null) {
            count = countJson.optInt("loginChat");
        }
        return count;
    }

    /**
     * A non-empty referrer adds one referral award, and each counted referral adds another. With
     * countJson null the result is 0, not the award default of 1.
     */
    public static int getReferChatCount(Context context) {
        int count = 0;
        if (countJson != null) {
            int referrerCount = 0;
            if (!countJson.optString("referrer").isEmpty()) {
                referrerCount = getReferChatAward();
            }
            int referedCount = countJson.optInt("refer_count", 0) * getReferChatAward();
            count = referrerCount + referedCount;
        }
        return count;
    }

    public static int getReferChatAward() {
        int count = 1;
        if (countJson != null) {
            count = countJson.optInt("referChat");
        }
        return count;
    }

    /**
     * Checks premium status again itself, so it yields 0 for non-premium users even when called
     * directly.
     */
    public static int getPremiumChatCount(Context context) {
        int count = 0;
        if (BillUtils.INSTANCE.isPremiumUser(context)) {
            count = getPremiumChatAward();
        }
        return count;
    }

    public static int getPremiumChatAward() {
        int count = 1;
        if (countJson != null) {
            count = countJson.optInt("premiumChat");
        }
        return count;
    }

    /**
     * Mirrors getTotalChatCount using the image keys basicImage, loginImage, referImage and
     * premiumImage. The referrer and refer_count keys are shared between chat and image.
     */
    public static int getTotalImageCount(Context context) {
        if (BillUtils.INSTANCE.isPremiumUser(context)) {
            return getPremiumImageCount(context);
        }
        return getBasicImageCount() + getLoginImageCount(context) + getReferImageCount(context);
    }

    public static int getBasicImageCount() {
        int count = 1;
        if (countJson != null) {
            count = countJson.optInt("basicImage");
        }
        return count;
    }

    public static int getLoginImageCount(Context context) {
        int count = 0;
        if (AppUtils.isUserLogin()) {
            count = getLoginImageAward();
        }
        return count;
    }

    public static int getLoginImageAward() {
        int count = 1;
        if (countJson != null) {
            count = countJson.optInt("loginImage");
        }
        return count;
    }

    /**
     * Uses the same referral formula as getReferChatCount, multiplied by the image award instead.
     */
    public static int getReferImageCount(Context context) {
        int count = 0;
        if (countJson != null) {
            int referrerCount = 0;
            if (!countJson.optString("referrer").isEmpty()) {
                referrerCount = getReferImageAward();
            }
            int referedCount = countJson.optInt("refer_count", 0) * getReferImageAward();
            count = referrerCount + referedCount;
        }
        return count;
    }

    public static int getReferImageAward() {
        int count = 1;
        if (countJson != null) {
            count = countJson.optInt("referImage");
        }
        return count;
    }

    public static int getPremiumImageCount(Context context) {
        int count = 0;
        if (BillUtils.INSTANCE.isPremiumUser(context)) {
            count = getPremiumImageAward();
        }
        return count;
    }

    public static int getPremiumImageAward() {
        int count = 1;
        if (countJson != null) {
            count = countJson.optInt("premiumImage");
        }
        return count;
    }
}
