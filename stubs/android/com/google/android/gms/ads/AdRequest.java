// Plain stand-in for Google Mobile Ads (AdMob): an ad request (no targeting).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
