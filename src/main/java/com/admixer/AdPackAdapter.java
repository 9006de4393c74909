/*
 * Turns the view's app key and this adapter's option flags into a JSON option object, then starts
 * an APAdHalf with itself as listener and drives it by command ids. Events come back by name
 * through handleAdPackHalfAdEvent and are forwarded to the view saved at load time. The displayed
 * event also sets the flag that onShownFired reports.
 */
package com.admixer;

import android.app.Activity;

import com.admixer.core.APAdHalf;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Mediation adapter that loads and shows half ads through the library's own APAdHalf. APAdHalf
 * reports back by reflection through handleAdPackHalfAdEvent.
 */
public class AdPackAdapter implements AdAdapter {
    public static final String ADAPTER_NAME = "adpack";

    // APAdHalf's command ids
    static final int AP_CMD_SET_LISTENER = 1;
    static final int AP_CMD_SET_LOAD_AD = 2;
    static final int AP_CMD_STOP = 3;
    static final int AP_CMD_DISPLAY_AD = 4;

    static final int HALF_AD_TYPE_POPUP = 1;

    APAdHalf adHalf;
    BaseAdView adView;
    boolean shownFired = false;

    @Override
    public boolean loadHalfAd(Activity activity, HalfAdView adView) {
        // Without an activity or ad settings nothing is created, so show() then returns false.
        if (activity == null || adView.adInfo == null)
            return false;

        JSONObject option = new JSONObject();
        try {
            option.put("app_code", adView.adInfo.axKey);
            // A view with no options for this adapter yields an empty map, so every flag below is
            // left out.
            HashMap<String, Boolean> options = adView.getAdapterOptions(ADAPTER_NAME);
            // A flag is copied only when its key was set, so APAdHalf keeps its own default
            // otherwise.
            if (options.containsKey("use_background_alpha"))
                option.put("use_background_alpha", options.get("use_background_alpha").booleanValue());
            // Popup mode needs the value to be exactly TRUE; an absent, null or false value keeps
            // the default half ad type.
            if (Boolean.TRUE.equals(options.get("popup"))) {
                option.put("half_ad_type", HALF_AD_TYPE_POPUP);
                JSONObject popupOption = new JSONObject();
                if (options.containsKey("use_right_button"))
                    popupOption.put("use_right_button", options.get("use_right_button").booleanValue());
                if (options.containsKey("disable_backKey"))
                    popupOption.put("disable_backKey", options.get("disable_backKey").booleanValue());
                option.put("popup_option", popupOption);
            }
        } catch (JSONException e) {
            // On a JSON error no APAdHalf is made and the load counts as refused.
            return false;
        }

        this.adView = adView;
        adHalf = new APAdHalf();
        // The listener is set before the load so that events from the load can reach this adapter.
        adHalf.sendCommand(AP_CMD_SET_LISTENER, this, null);
        adHalf.sendCommand(AP_CMD_SET_LOAD_AD, activity, option);
        return true;
    }

    @Override
    public boolean show() {
        if (adHalf == null)
            return false;
        // Anything but a Boolean TRUE reply, including null, counts as not shown.
        return Boolean.TRUE.equals(adHalf.sendCommand(AP_CMD_DISPLAY_AD, null, null));
    }

    @Override
    public boolean onShownFired() {
        return shownFired;
    }

    @Override
    public void closeAdapter() {
        if (adHalf != null) {
            adHalf.sendCommand(AP_CMD_STOP, null, null);
            // Clearing the field makes a second close a no-op and makes show() return false
            // afterwards.
            adHalf = null;
        }
    }

    @Override
    public String getAdapterName() {
        return ADAPTER_NAME;
    }

    public void handleAdPackHalfAdEvent(Object sender, String event, Integer code, Object param) {
        BaseAdView view = adView;
        if (view == null)
            return;

        if ("onReceviedAd".equals(event)) {
            view.onAdReceived(this);
        } else if ("onFailedToReceiveAd".equals(event)) {
            view.onAdFailedToReceive(this, code, (String) param);
        } else if ("onDisplayedAd".equals(event)) {
            // The flag is set before the view is told, so onShownFired is already true inside that
            // callback.
            shownFired = true;
            view.onHalfAdShown(ADAPTER_NAME);
        } else if ("onClosedAd".equals(event)) {
            view.onHalfAdClosed(ADAPTER_NAME);
        } else if ("onLeftButtonClicked".equals(event)) {
            view.onLeftClicked(ADAPTER_NAME);
        } else if ("onRightButtonClicked".equals(event)) {
            view.onRightClicked(ADAPTER_NAME);
        } else if ("onClickedAd".equals(event)) {
            view.onAdClicked(this);
        }
    }
}
