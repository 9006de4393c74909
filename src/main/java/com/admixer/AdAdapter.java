package com.admixer;

import android.app.Activity;

/**
 * One ad network as the mediation drives it.
 */
public interface AdAdapter {
    /**
     * Returning false means the load was refused; results arrive later as events.
     */
    boolean loadHalfAd(Activity activity, HalfAdView adView);

    boolean show();

    boolean onShownFired();

    void closeAdapter();

    String getAdapterName();
}
