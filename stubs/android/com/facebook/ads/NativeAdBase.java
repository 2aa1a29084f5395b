// Plain stand-in for Facebook Audience Network: a native ad that never loads; loading reports "No Fill" and its texts stay empty.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase implements Ad {
    private final String placementId;
    private boolean destroyed;

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    /**
     * Loading here always reports No Fill and every text getter below returns null, unlike
     * Audience Network, which fills these from a loaded ad.
     */
    public void loadAd(NativeLoadAdConfig config) {
        if (!destroyed) AdError.reportNoFill(this, config.listener);
    }

    public String getId() {
        return placementId;
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public void unregisterView() {}

    @Override
    public boolean isAdInvalidated() {
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    public static final class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static final class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }
}
