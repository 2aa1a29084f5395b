// Plain stand-in for Google Mobile Ads (AdMob): an ad error with its code, message and domain.
package com.google.android.gms.ads;

public class AdError {
    final int code;
    final String message;
    final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }
}
