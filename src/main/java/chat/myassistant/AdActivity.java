package chat.myassistant;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import chat.myassistant.ad.MyInterstitialAd;
import chat.myassistant.utils.AdsUtils;

/**
 * Base activity that shows ads to non-premium users: a banner in R.id.adv_ll and the shared
 * interstitial. The subclass must set its layout before calling super.onCreate, so the banner
 * container exists here.
 */
public class AdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsUtils.addBannerAds(this, R.id.adv_ll);
        MyInterstitialAd.init(this);
    }

    @Override
    protected void onDestroy() {
        MyInterstitialAd.release();
        super.onDestroy();
    }
}
