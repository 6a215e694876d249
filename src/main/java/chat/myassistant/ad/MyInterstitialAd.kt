/*
 * Keeps one shared AdMob interstitial that is loaded when the singleton is built and loaded again
 * after each dismissal, so that a later show call finds an ad waiting. Callers use the companion
 * methods: init creates the instance for non-premium users, showAd displays the cached ad only
 * once it has loaded, and release drops both the ad and the instance. The show path and the
 * asynchronous load and full-screen callbacks all share the cached ad field. The callbacks set it
 * when a load succeeds and clear it when a load fails or the ad is shown.
 */
package chat.myassistant.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import chat.myassistant.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.aldalio.module.iap.utils.BillUtils

class MyInterstitialAd private constructor(private val context: Context) {

    /**
     * Null means no ad is ready: no load has finished, the last load failed, or the loaded ad was
     * already displayed.
     */
    private var admobInterstitialAd: InterstitialAd? = null

    /**
     * Loading starts here, so an ad may be ready by the first showAd call.
     */
    init {
        loadInterstitialAd()
    }

    private fun loadInterstitialAd() {
        Log.d(TAG, "loadInterstitialAd")
        loadAdmobInterstitialAd()
    }

    private fun isInterstitialAdReady(): Boolean {
        return admobInterstitialAd != null
    }

    private fun showInterstitialAd(activity: Activity) {
        Log.d(TAG, "showInterstitialAd")
        // Premium status is checked again because it may have changed since the instance was
        // created.
        if (BillUtils.isPremiumUser(activity)) {
            return
        }
        try {
            if (admobInterstitialAd != null) {
                Log.d(TAG, "showInterstitialAd Admob")
                admobInterstitialAd?.show(activity)
            } else {
                // With nothing cached, this starts a load instead of showing, so a later call can
                // succeed.
                Log.d(TAG, "showInterstitialAd Reload")
                loadAdmobInterstitialAd()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun destroyInterstitialAd() {
        Log.d(TAG, "destroyInterstitialAd")
        admobInterstitialAd = null
    }

    private fun loadAdmobInterstitialAd() {
        val id = context.getString(R.string.ads_interstitial_id)
        val isPremiumUser = BillUtils.isPremiumUser(context)
        // Premium users and an empty id resource get no request, so the field stays null and
        // isInterstitialAdReady stays false.
        if ("" == id || isPremiumUser) {
            return
        }
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                context,
                id,
                adRequest,
                object : InterstitialAdLoadCallback() {

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        Log.d(TAG, "Admob onAdLoaded")
                        admobInterstitialAd = interstitialAd
                        if (admobInterstitialAd != null) {
                            // Dismissing this ad triggers the next load, which keeps the load-show
                            // cycle going.
                            admobInterstitialAd!!.fullScreenContentCallback =
                                object : FullScreenContentCallback() {

                                    override fun onAdDismissedFullScreenContent() {
                                        loadAdmobInterstitialAd()
                                    }

                                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                        Log.d(TAG, "Admob onAdFailedToLoad:$error")
                                    }

                                    // An interstitial can only be shown once
                                    override fun onAdShowedFullScreenContent() {
                                        Log.d(TAG, "onAdShowedFullScreenContent()")
                                        // Clearing the field once the ad appears stops showAd from
                                        // presenting the same ad twice. The replacement arrives
                                        // through the dismissal callback.
                                        admobInterstitialAd = null
                                    }
                                }
                        }
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        Log.d(TAG, "Admob onAdFailedToLoad:$error")
                        admobInterstitialAd = null
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "MyInterstitialAd"
        private var instance: MyInterstitialAd? = null

        @JvmStatic
        fun init(activity: Activity): MyInterstitialAd? {
            // Premium users get no new instance, and the call returns whatever instance already
            // exists, possibly null.
            if (!BillUtils.isPremiumUser(activity)) {
                // Together, the lock and the second null check make concurrent first calls build
                // only one instance.
                synchronized(MyInterstitialAd::class.java) {
                    if (instance == null) {
                        instance = MyInterstitialAd(activity)
                    }
                }
            }
            return instance
        }

        @JvmStatic
        fun release() {
            instance?.destroyInterstitialAd()
            instance = null
        }

        @JvmStatic
        fun showAd(activity: Activity) {
            // Nothing happens when init was never called or no ad has loaded, and no load is
            // started from here.
            if (instance != null && instance!!.isInterstitialAdReady()) {
                instance?.showInterstitialAd(activity)
            }
        }
    }
}
