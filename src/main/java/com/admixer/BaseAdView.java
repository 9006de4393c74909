/*
 * Runs one load at a time: startLoad resets the mediation state, and loadModule walks MEDIATION,
 * creating each adapter by name and asking the subclass to load it. Adapter events come back
 * through onAdReceived and onAdFailedToReceive. Only the adapter held in loadingAdapter is heard,
 * and a failure moves on to the next name. The load timer goes through Command's main-thread
 * delivery into onCommandCompleted, which fails the loading adapter with ERR_TIMEOUT. Subclasses
 * supply the ad shape, the actual load and the listener calls.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.HashMap;

/**
 * Mediation base of the library's ad views: tries the adapters in order until one loads, within a
 * time limit, and passes their events on.
 */
public abstract class BaseAdView extends View implements Command.OnCommandCompletedListener {
    static final int CID_LOAD_TIMEOUT = 1;
    /**
     * In milliseconds, so a load may run 10 seconds before it is failed.
     */
    static final int LOAD_TIMEOUT = 10000;
    static final int ERR_NO_AD = -1;
    static final int ERR_TIMEOUT = -2;

    /**
     * The mediation order; each adapter is tried once per load.
     */
    static final String[] MEDIATION = { AdPackAdapter.ADAPTER_NAME };

    AdInfo adInfo;
    Activity activity;
    /**
     * Flags keyed first by adapter name, then by option key; an adapter reads its own map when it
     * loads.
     */
    HashMap<String, HashMap<String, Boolean>> adapterOptions = new HashMap<String, HashMap<String, Boolean>>();

    protected AdAdapter loadingAdapter;
    protected AdAdapter currentAdapter;
    protected boolean loadOnly = false;
    protected boolean isHalfFailed = false;
    protected long startLoadTime;

    /**
     * Next MEDIATION position to try. It moves past an adapter before that adapter loads, so
     * within one load an adapter is never retried.
     */
    int mediationIndex;
    DelayedCommand loadTimer;
    /**
     * Kept from the latest adapter failure and reported once the list runs out. For example, a
     * timeout on the last adapter ends the load with -2 and "Load timeout".
     */
    int lastErrorCode = ERR_NO_AD;
    String lastErrorMsg = "No ad";

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
        this.adInfo = adInfo;
        this.activity = activity;
    }

    public void setAdapterOption(String adapterName, String key, Boolean value) {
        HashMap<String, Boolean> options = adapterOptions.get(adapterName);
        if (options == null) {
            options = new HashMap<String, Boolean>();
            adapterOptions.put(adapterName, options);
        }
        options.put(key, value);
    }

    HashMap<String, Boolean> getAdapterOptions(String adapterName) {
        HashMap<String, Boolean> options = adapterOptions.get(adapterName);
        // The empty map is not stored, so changes made to it are lost.
        return options == null ? new HashMap<String, Boolean>() : options;
    }

    public String getLoadingAdapterName() {
        return loadingAdapter == null ? null : loadingAdapter.getAdapterName();
    }

    public String getCurrentAdapterName() {
        return currentAdapter == null ? null : currentAdapter.getAdapterName();
    }

    public void startLoad(boolean loadOnly) {
        // Silently drops a load still in progress before the state below is reset.
        stopLoad(false);
        this.loadOnly = loadOnly;
        mediationIndex = 0;
        lastErrorCode = ERR_NO_AD;
        lastErrorMsg = "No ad";
        // The subclass prepares its control before the first adapter is tried.
        initAdControl();
        loadModule();
    }

    AdAdapter createAdapter(String adapterName) {
        if (AdPackAdapter.ADAPTER_NAME.equals(adapterName))
            return new AdPackAdapter();
        return null;
    }

    /**
     * Returns the next adapter that accepted the load; when none is left the failure is fired
     * and null is returned.
     */
    protected AdAdapter loadModule() {
        while (mediationIndex < MEDIATION.length) {
            // createAdapter gives null for unknown names, and those are skipped like refused
            // loads.
            AdAdapter adapter = createAdapter(MEDIATION[mediationIndex++]);
            if (adapter != null && loadAdapter(adapter, activity)) {
                Logger.writeLog(Logger.LogLevel.Debug, "Loading adapter : " + adapter.getAdapterName());
                return adapter;
            }
        }
        // Reached when no adapter accepted, including when MEDIATION is empty; the failure then
        // carries "No ad" unless an adapter failed first.
        isHalfFailed = true;
        fireOnAdFailedToReceive(lastErrorCode, lastErrorMsg);
        return null;
    }

    protected void startLoadTimeoutTimer() {
        // Any earlier timer is cancelled first, so at most one can fire.
        cancelLoadTimer();
        loadTimer = new DelayedCommand(LOAD_TIMEOUT);
        loadTimer.setTag(CID_LOAD_TIMEOUT);
        loadTimer.setOnCommandResult(this);
        loadTimer.execute();
    }

    void cancelLoadTimer() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Both the tag and the object must match, so a timer that has since been replaced is
        // ignored.
        if (command.getTag() == CID_LOAD_TIMEOUT && command == loadTimer) {
            // Cleared before the failure path runs, so its cancelLoadTimer finds nothing left to
            // cancel.
            loadTimer = null;
            onAdFailedToReceive(loadingAdapter, ERR_TIMEOUT, "Load timeout");
        }
    }

    /**
     * Stops a load in progress and its timer.
     */
    public void stopLoad(boolean notifyFailure) {
        // With no timer pending the call does nothing, not even the failure notice.
        if (loadTimer == null)
            return;
        cancelLoadTimer();
        closeAdapter(loadingAdapter, this);
        loadingAdapter = null;
        if (notifyFailure)
            fireOnAdFailedToReceive(ERR_NO_AD, "Load stopped");
    }

    protected void closeAdapter(AdAdapter adapter, BaseAdView adView) {
        if (adapter == null)
            return;
        Logger.writeLog(Logger.LogLevel.Debug, "Closing adapter : " + adapter.getAdapterName() + " of " + adView.getAdShape());
        adapter.closeAdapter();
    }

    protected void sendImpressionLog(AdAdapter adapter) {
        // Without ad settings there is no key to send, so no log is made.
        if (adapter == null || adInfo == null)
            return;
        HttpCommand command = new HttpCommand();
        // The key and adapter name are URL-encoded; the ad shape is appended as the subclass gives
        // it.
        command.setUrl(Common.AD_IMPRESSION_LOG_URL + "?ax_key=" + Common.encode(adInfo.axKey)
                + "&adapter=" + Common.encode(adapter.getAdapterName()) + "&ad_shape=" + getAdShape()
                + "&platform=" + Common.PLATFORM);
        command.execute();
    }

    // Adapter events

    void onAdReceived(AdAdapter adapter) {
        // Events from an adapter that is not the one loading are dropped.
        if (adapter == null || adapter != loadingAdapter)
            return;
        cancelLoadTimer();
        currentAdapter = adapter;
        fireOnAdReceived(adapter.getAdapterName());
        // In load-only mode the ad is reported but neither logged nor shown; otherwise the
        // impression is logged before show().
        if (!loadOnly) {
            sendImpressionLog(adapter);
            adapter.show();
        }
    }

    void onAdFailedToReceive(AdAdapter adapter, int errorCode, String errorMsg) {
        if (adapter == null || adapter != loadingAdapter)
            return;
        cancelLoadTimer();
        // The failed adapter is closed and its error kept before the next adapter is tried.
        closeAdapter(adapter, this);
        lastErrorCode = errorCode;
        lastErrorMsg = errorMsg;
        loadModule();
    }

    void onAdClicked(AdAdapter adapter) {
        fireOnAdClicked(adapter.getAdapterName());
    }

    /**
     * The four half-ad hooks do nothing here; subclasses override the ones they need.
     */
    public void onHalfAdClosed(String adapterName) {
    }

    public void onHalfAdShown(String adapterName) {
    }

    public void onLeftClicked(String adapterName) {
    }

    public void onRightClicked(String adapterName) {
    }

    protected abstract void initAdControl();

    protected abstract String getAdShape();

    protected abstract String getAdShapeId();

    protected abstract boolean loadAdapter(AdAdapter adAdapter, Activity activity);

    protected abstract void fireOnAdReceived(String adapterName);

    protected abstract void fireOnAdFailedToReceive(int resultCode, String msg);

    protected abstract void fireOnAdClicked(String adapterName);

    protected abstract void closeLastAdapter();
}
