// Plain stand-in for Google Mobile Ads (AdMob): nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {}
}
