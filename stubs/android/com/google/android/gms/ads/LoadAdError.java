// Plain stand-in for Google Mobile Ads (AdMob): a load error; the stand-in reports only "no fill" (code 3), on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** Runs the given failure callback with a "no fill" error, later, on the main thread. */
    public static void reportNoFill(Callback callback) {
        LoadAdError error = new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(error));
    }

    public interface Callback {
        void onFailed(LoadAdError error);
    }
}
