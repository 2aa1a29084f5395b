// Plain stand-in for Facebook Audience Network: a banner view; loading reports "No Fill" to its listener.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        // This stub never loads a banner and always reports No Fill on the main thread, whereas
        // Audience Network requests a real ad.
        if (!destroyed) AdError.reportNoFill(this, config.listener);
    }

    @Override
    public boolean isAdInvalidated() {
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    public static final class AdViewLoadConfig {
        final AdListener listener;

        AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public static final class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }
}
