package com.tappx.viewability;

import android.content.Context;

import com.makemoney.realcashplaygames.LoginActivity.OmSdk;
import com.makemoney.realcashplaygames.LoginActivity.Partner;

/**
 * Names the SDK to the measurement SDK, and activates that SDK before the first session.
 */
public class PartnerProvider {
    public static final String PARTNER_NAME = "Tappx";
    public static final String PARTNER_VERSION = "1.0";

    public final Context context;

    public PartnerProvider(Context context) {
        this.context = context;
    }

    public void initialize() {
        OmSdk.instance.activate(context);
    }

    public Partner getPartner() {
        return new Partner(PARTNER_NAME, PARTNER_VERSION);
    }
}
