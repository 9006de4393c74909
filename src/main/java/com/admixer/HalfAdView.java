/*
 * BaseAdView subclass for the "half" ad shape, id "3", which loads through each adapter's
 * loadHalfAd and tracks the loading and current adapters. Every event method reads the weak
 * listener and returns quietly when the reference or its target is gone. It passes null as the
 * HalfAd argument, which the HalfAd wrapper replaces with itself. loadModule resets the per-load
 * flags and starts the timeout only when an adapter was obtained. showHalfAd and closeHalfAd act
 * on the current adapter, and closeFired lets the closed event fire at most once per load.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public class HalfAdView extends BaseAdView {
    /**
     * Weak, so this view does not keep its listener alive; the HalfAd's static field is what holds
     * that listener.
     */
    WeakReference<HalfAdListener> listener;

    /**
     * Makes the closed event fire at most once per load, even when both closeHalfAd and an adapter
     * report the close.
     */
    boolean closeFired = false; 
    
    public HalfAdView(Context context) {
        super(context);
    }
    
    // Not supported in half
    @Override
    protected void initAdControl() { 
        
    }
    
    @Override
    protected String getAdShape() {
        return "half";
    }
    
    @Override
    protected String getAdShapeId() {
        return "3";
    }
  
    // BaseAdView abstract
    @Override
    protected boolean loadAdapter(AdAdapter adAdapter, Activity activity) {
        // The adapter's boolean result goes back to BaseAdView unchanged.
        return adAdapter.loadHalfAd(activity, this);
    }

    @Override
    protected void fireOnAdReceived(String adapterName) {
        // Copied to a local so the null check and the later get() both see the same reference.
        WeakReference<HalfAdListener> weak = listener;
        
        if (weak == null)
            return;
        HalfAdListener halfAdListener = weak.get();
        if (halfAdListener != null)
            halfAdListener.onHalfAdReceived(adapterName, null);
    }

    @Override
    protected void fireOnAdFailedToReceive(int resultCode, String msg) {
        WeakReference<HalfAdListener> weak = listener;
        
        if (weak == null)
            return;
        HalfAdListener halfAdListener = weak.get();
        if (halfAdListener != null)
            halfAdListener.onHalfAdFailedToReceive(resultCode, msg, null);
    }
    
    @Override
    protected void fireOnAdClicked(String adapterName) {
        // not supported
    }
    
    protected void fireOnHalfAdShown(String adapterName) {
        WeakReference<HalfAdListener> weak = listener;
        
        if (weak == null)
            return;
        HalfAdListener halfAdListener = weak.get();
        if (halfAdListener != null)
            halfAdListener.onHalfAdShown(adapterName, null);
    }

    @Override
    protected void closeLastAdapter() {
        // The loading adapter, rather than the current one, is closed, and the field is cleared so
        // that a later stop does not close the same adapter again.
        closeAdapter(this.loadingAdapter, this);
        this.loadingAdapter = null;
    }
    
    /**
     * Resets the failure and close flags on each attempt. The load timer starts only when an
     * adapter was actually obtained.
     */
    @Override
    protected AdAdapter loadModule() { 
        this.isHalfFailed = false;
        this.closeFired = false;
        this.loadingAdapter = super.loadModule();
        
        if (this.loadingAdapter != null) {
            this.startLoadTime = System.currentTimeMillis();
            this.startLoadTimeoutTimer();
        }
        
        return this.loadingAdapter; 
    }

    public void setAdViewListener(HalfAdListener listener) {
        this.listener = new WeakReference<HalfAdListener>(listener);
    }
    
    public void stopHalfAd() {
        // Loading is stopped before the adapter is closed, so no new adapter is started while the
        // last one is being closed.
        stopLoad(false);
        closeLastAdapter();
    }
    
    public boolean showHalfAd() {
        
        // False before any adapter has been received; otherwise the adapter's own show() result is
        // returned.
        if (this.currentAdapter == null)
            return false;
        
        return this.currentAdapter.show();
    }
    
    public void closeHalfAd() {
        // The close happens only after the adapter has reported being shown; before that the call
        // does nothing and no closed event fires.
        if (this.currentAdapter != null && this.currentAdapter.onShownFired()) { 
            Logger.writeLog(Logger.LogLevel.Debug, "Half Ad will closed ( " + this.currentAdapter + " )");
            this.currentAdapter.closeAdapter();
            // The close goes through onHalfAdClosed so the closeFired guard applies: if the
            // adapter then reports its own close, that second call returns early.
            onHalfAdClosed(this.currentAdapter.getAdapterName());
        } 
    }
    
    @Override
    public void onHalfAdClosed(String adapterName) {
        if (closeFired)
            return;
        
        // The flag is set before the listener lookup, so even with no listener, later closes stay
        // suppressed until loadModule resets the flag.
        closeFired = true;
        WeakReference<HalfAdListener> weak = listener;
        
        if (weak == null)
            return;
        HalfAdListener halfAdListener = weak.get();
        if (halfAdListener != null)
            halfAdListener.onHalfAdClosed(null);        
    }
    
    @Override
    public void onHalfAdShown(String adapterName) {
        fireOnHalfAdShown(adapterName);
        
        // An impression is logged here only in load-only mode, that is, when the ad was loaded
        // first and then shown later.
        if (this.loadOnly) {
            sendImpressionLog(this.currentAdapter);
        }
    }

    @Override
    public void onLeftClicked(String adapterName) {
        WeakReference<HalfAdListener> weak = listener;
        
        if (weak == null)
            return;
        HalfAdListener halfAdListener = weak.get();
        if (halfAdListener != null)
            halfAdListener.onLeftClicked(adapterName, null);
    }

    @Override
    public void onRightClicked(String adapterName) {
        WeakReference<HalfAdListener> weak = listener;
        
        if (weak == null)
            return;
        HalfAdListener halfAdListener = weak.get();
        if (halfAdListener != null)
            halfAdListener.onRightClicked(adapterName, null);
    }
}
