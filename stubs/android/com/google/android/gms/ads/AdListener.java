// Plain stand-in for Google Mobile Ads (AdMob): listener of a banner.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
