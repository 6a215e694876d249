/*
 * Adds a banner ad to a container view looked up by id, or hides that container when the user is
 * premium. The ad is built, attached to the container before the request is sent, and then loaded
 * asynchronously. Load failures are only logged, so the container simply stays empty.
 */
package chat.myassistant.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import chat.myassistant.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.aldalio.module.iap.utils.BillUtils;

public class AdsUtils {
    private static final String TAG = "AdsUtils";

    /**
     * Returns the new AdView only for a non-premium user whose container exists. It returns null
     * both when the id matches no view and when the premium branch hides the container.
     */
    public static AdView addBannerAds(Activity activity, @IdRes int id) {
        Log.d(TAG, "addBannerAds()");
        ViewGroup group = activity.findViewById(id);
        if (group != null) {
            if (!BillUtils.INSTANCE.isPremiumUser(activity)) {
                Log.d(TAG, "startLoad()");
                AdView adView = new AdView(activity);
                adView.setAdUnitId(activity.getString(R.string.ads_banner_id));
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        Log.d(TAG, "onAdFailedToLoad() " + error);
                    }
                });
                group.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                return adView;
            } else {
                group.setVisibility(View.GONE);
            }
        }
        return null;
    }
}
