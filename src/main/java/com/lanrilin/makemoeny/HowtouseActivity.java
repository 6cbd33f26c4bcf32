/*
 * Shows the how-to-use screen in full screen and requests a Tappx interstitial ad as soon as the
 * activity is created.
 */
package com.lanrilin.makemoeny;

import android.os.Bundle;
import android.view.WindowManager;

import com.makemoney.realcashplaygames.LoginActivity.BaseActivity;
import com.tappx.sdk.android.TappxInterstitial;

public class HowtouseActivity extends BaseActivity {
    public TappxInterstitial interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_howtouse);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        interstitialAd = new TappxInterstitial(this, "YOUR_TAPPX_KEY");
            // Auto-show is turned on before loadAd so the ad appears when loading finishes; show()
            // is also called straight after the load request.
            interstitialAd.setAutoShowWhenReady(true);
            interstitialAd.loadAd();
            interstitialAd.show();
    }
}
