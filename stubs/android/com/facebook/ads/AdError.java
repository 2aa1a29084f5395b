// Plain stand-in for Facebook Audience Network: a load error; the stand-in reports only "No Fill", on the main thread.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No Fill");
    final int errorCode;
    final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    static void reportNoFill(Ad ad, AdListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onError(ad, NO_FILL));
    }
}
