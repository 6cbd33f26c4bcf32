// Stand-in for the Tappx ad SDK's interstitial, which no registry here serves. There is no ad
// network, so no ad loads and none shows.
package com.tappx.sdk.android;

import android.app.Activity;

public class TappxInterstitial {

    public TappxInterstitial(Activity activity, String appKey) {
    }

    public void setAutoShowWhenReady(boolean autoShow) {
    }

    public void loadAd() {
    }

    public void show() {
    }
}
