/*
 * Public facade for a half-screen ad that wraps a HalfAdView, registers itself as the view's
 * listener and relays each view callback to the app's HalfAdListener. In each relay it passes
 * itself in place of the null the view supplies. startHalfAd and loadHalfAd begin loading with
 * opposite flags and record this instance in the static currentHalfAd, while showHalfAd displays
 * what the view has loaded. A failed load, a close or stopHalfAd ends the session through clear,
 * which drops the app listener and resets currentHalfAd when it still points here.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

public class HalfAd implements HalfAdListener {
    /**
     * The app's listener; while it is null, callbacks are dropped, and clear sets it back to null.
     */
    HalfAdListener listener;
    HalfAdView adView;
    /**
     * Holds the last started or loaded instance strongly; the view keeps its listener only through
     * a WeakReference, so this field keeps that instance reachable until clear runs.
     */
    static HalfAd currentHalfAd;
    
    /**
     * The view is wired to this object at construction, so its callbacks can reach the app
     * listener even before startHalfAd is called.
     */
    public HalfAd(Context context) {
        this.adView = new HalfAdView(context);
        this.adView.setAdViewListener(this);
    }
    
    public void setHalfAdListener(HalfAdListener listener) {
        this.listener = listener;
    }
    
    public void startHalfAd() {
        adView.startLoad(false);
        currentHalfAd = this;
    }
    
    public void stopHalfAd() {
        adView.stopHalfAd();
        clear();
    }
    
    public void loadHalfAd() { 
        adView.startLoad(true);
        currentHalfAd = this;
    }
    
    /**
     * Returns false when the view has no current adapter yet, for example when it is called before
     * onHalfAdReceived.
     */
    public boolean showHalfAd() {
        return adView.showHalfAd();
    }
    
    public void closeHalfAd() {
        if (adView != null)
            adView.closeHalfAd();
    }
 
    /**
     * setAdInfo
     * 
     * @param adInfo
     * @param activity
     */
    public void setAdInfo(AdInfo adInfo, Activity activity) {
        adView.setAdInfo(adInfo, activity);
    }
   
    /**
     * setAdapterOption
     * 
     * @param adapterName
     * @param key
     * @param value
     */
    public void setAdapterOption(String adapterName, String key, Boolean value) {
        adView.setAdapterOption(adapterName, key, value);
    }
    
    public String getCurrentAdapterName() {
        return adView.getCurrentAdapterName();
    }
    
    public String getLoadingAdapterName() {
        return adView.getLoadingAdapterName();
    }
    
    // HalfAdListener
    @Override
    public void onHalfAdReceived(String adapterName, HalfAd adView) {
        // The field is copied to a local once, so a clear on another path between the null check
        // and the call cannot leave a null to be dereferenced.
        HalfAdListener halfAdListener = listener;
        
        if (halfAdListener != null) {
            halfAdListener.onHalfAdReceived(adapterName, this);
        }
    }

    @Override
    public void onHalfAdFailedToReceive(int resultCode, String msg, HalfAd adView) {
        HalfAdListener halfAdListener = listener;
        
        if (halfAdListener != null) {
            // The view passes null, so this HalfAd is handed on as in every other callback; a
            // failure then ends the session through clear().
            halfAdListener.onHalfAdFailedToReceive(resultCode, msg, this);
        }
        
        clear();
    }

    @Override
    public void onHalfAdClosed(HalfAd adView) {
        HalfAdListener halfAdListener = listener;
        
        if (halfAdListener != null) {
            halfAdListener.onHalfAdClosed(this);
        }
        
        clear();
    }

    @Override
    public void onHalfAdShown(String adapterName, HalfAd adView) {
        HalfAdListener halfAdListener = listener;
        
        if (halfAdListener != null) {
            halfAdListener.onHalfAdShown(adapterName, this);
        }
    }
    
    @Override
    public void onLeftClicked(String adapterName, HalfAd adView) {
        HalfAdListener halfAdListener = listener;
        
        if (halfAdListener != null) {
            halfAdListener.onLeftClicked(adapterName, this);
        }
    }
    
    @Override
    public void onRightClicked(String adapterName, HalfAd adView) {
        HalfAdListener halfAdListener = listener;
        
        if (halfAdListener != null) {
            halfAdListener.onRightClicked(adapterName, this);
        }
    }
    
    /**
     * Only the instance that is current resets the static field; clearing an older instance leaves
     * a newer current one in place.
     */
    void clear() {
        listener = null;
        
        if (currentHalfAd == this) {
            currentHalfAd.setHalfAdListener(null);
            currentHalfAd = null;
        }
    }
}
