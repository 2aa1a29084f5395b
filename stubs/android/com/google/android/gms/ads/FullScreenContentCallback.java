// Plain stand-in for Google Mobile Ads (AdMob): callbacks of a shown interstitial (none is ever shown).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
