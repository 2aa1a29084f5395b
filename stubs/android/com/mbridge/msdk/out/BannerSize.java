// Plain stand-in for Mintegral (com.mbridge.msdk): a banner's type and size in dp.
package com.mbridge.msdk.out;

public class BannerSize {
    public BannerSize(int type, int width, int height) {}
}
