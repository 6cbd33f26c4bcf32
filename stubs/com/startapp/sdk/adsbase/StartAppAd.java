// Stand-in for the StartApp ad SDK, which no registry here serves. There is no ad network, so no ad
// shows.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {

    public static void showAd(Context context) {
    }
}
