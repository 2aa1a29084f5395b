// Plain stand-in for Facebook Audience Network: an ad; none ever loads.
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();

    void destroy();
}
