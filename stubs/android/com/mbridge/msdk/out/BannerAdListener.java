// Plain stand-in for Mintegral (com.mbridge.msdk): listener of a banner.
package com.mbridge.msdk.out;

public interface BannerAdListener {
    void onLoadFailed(String msg);

    void onLoadSuccessed();

    void onLogImpression();

    void onClick();

    void onLeaveApp();

    void showFullScreen();

    void closeFullScreen();

    void onCloseBanner();
}
