/*
 * Callbacks for half ad events, each passing the ad object and, where relevant, the adapter's
 * name.
 */
package com.admixer;

public interface HalfAdListener {
    void onHalfAdReceived(String adapterName, HalfAd adView);

    void onHalfAdFailedToReceive(int resultCode, String msg, HalfAd adView);

    void onHalfAdClosed(HalfAd adView);

    void onHalfAdShown(String adapterName, HalfAd adView);

    void onLeftClicked(String adapterName, HalfAd adView);

    void onRightClicked(String adapterName, HalfAd adView);
}
