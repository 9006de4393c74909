/*
 * Carries one ad request's settings: app code, banner shape and sizing, delays, and the
 * interstitial and half-ad presentation types with their popup button options. Each popup setter
 * builds a fresh option object from a JSON config and copies only the keys that are present.
 * Absent keys keep the option's null or false values, so its getters fall back to defaults.
 * Calling the start and end timing setters around a request stores wall-clock milliseconds for
 * each.
 */
package com.admixer.core;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class APAdInfo {
    final static int RTB_TYPE_DEFAULT = 1;
    final static int RTB_TYPE_NCPI = 2;
    public enum InterstitialAdType{Basic, Popup}
    public enum HalfAdType{Basic, Popup}
    public String appCode;
    public boolean isSetBackgroundAlpha;
    public boolean isBanner;
    public String adShape;
    public String bannerHeight;
    public int closeDelay;
    public int proportion;
    public int imageMode;
    /**
     * Starts as RTB_TYPE_DEFAULT (1); RTB_TYPE_NCPI (2) is the only other declared value.
     */
    public int rtbType = RTB_TYPE_DEFAULT;
    public InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
    public HalfAdType halfAdType = HalfAdType.Basic;
    public APAdInterstitialPopupOption adPopupOption;
    public APAdHalfPopupOption halfAdPopupOption;
    /**
     * Both stay 0 until their setters run; the request duration is adRequestEndTime minus
     * adRequestStartTime.
     */
    long adRequestStartTime = 0;
    long adRequestEndTime = 0;

    /**
     * closeDelay and imageMode are left at 0, while proportion starts at 10 and bannerHeight at
     * "proportional".
     */
    public APAdInfo(){
        isSetBackgroundAlpha = true;
        bannerHeight = "proportional";
        proportion = 10;
    }

    public void setInterstitialAdType(InterstitialAdType interstitialAdType){
        // A null argument leaves the current type unchanged (Basic unless set before) and writes
        // no log.
        if(null == interstitialAdType){
            return;
        }

        this.interstitialAdType = interstitialAdType;

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial Ad Type Setted : " + this.interstitialAdType);
    }

    public void setInterstitialPopupOption(JSONObject jsonObject){
        // The option is created before the null check, so a null config still replaces any earlier
        // option with an all-default one.
        adPopupOption = new APAdInterstitialPopupOption();

        if(null == jsonObject){
            return;
        }

        try {
            if(jsonObject.has("disable_backKey")){
                adPopupOption.isDisableBackKey = jsonObject.getBoolean("disable_backKey");
            }

            if(jsonObject.has("left_button_text")){
                adPopupOption.leftButtonText = jsonObject.getString("left_button_text");
            }

            if(jsonObject.has("left_button_color")){
                adPopupOption.leftButtonColor = jsonObject.getString("left_button_color");
            }

            if(jsonObject.has("right_button_text")){
                adPopupOption.rightButtonText = jsonObject.getString("right_button_text");
            }

            if(jsonObject.has("right_button_color")){
                adPopupOption.rightButtonColor = jsonObject.getString("right_button_color");
            }

            if(jsonObject.has("button_frame_color")){
                adPopupOption.buttonFrameColor = jsonObject.getString("button_frame_color");
            }

            if(jsonObject.has("use_right_button")){
                adPopupOption.isUseRightButton = jsonObject.getBoolean("use_right_button");
            }

            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Popup Option Setted");
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setHalfAdType(HalfAdType halfAdType){
        if(null == halfAdType){
            return;
        }

        this.halfAdType = halfAdType;

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Half Ad Type Setted : " + this.halfAdType);
    }

    public void setHalfAdPopupOption(JSONObject jsonObject){
        // Reads the same keys as the interstitial setter but fills halfAdPopupOption; a null
        // config likewise leaves an all-default option.
        halfAdPopupOption = new APAdHalfPopupOption();

        if(null == jsonObject){
            return;
        }

        try {
            if(jsonObject.has("disable_backKey")){
                halfAdPopupOption.isDisableBackKey = jsonObject.getBoolean("disable_backKey");
            }

            if(jsonObject.has("left_button_text")){
                halfAdPopupOption.leftButtonText = jsonObject.getString("left_button_text");
            }

            if(jsonObject.has("left_button_color")){
                halfAdPopupOption.leftButtonColor = jsonObject.getString("left_button_color");
            }

            if(jsonObject.has("right_button_text")){
                halfAdPopupOption.rightButtonText = jsonObject.getString("right_button_text");
            }

            if(jsonObject.has("right_button_color")){
                halfAdPopupOption.rightButtonColor = jsonObject.getString("right_button_color");
            }

            if(jsonObject.has("button_frame_color")){
                halfAdPopupOption.buttonFrameColor = jsonObject.getString("button_frame_color");
            }

            if(jsonObject.has("use_right_button")){
                halfAdPopupOption.isUseRightButton = jsonObject.getBoolean("use_right_button");
            }

            Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd Popup Option Setted");
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Should be called before setAdRequestEndTime; in the other order the computed duration comes
     * out negative.
     */
    public void setAdRequestStartTime(){
        this.adRequestStartTime = System.currentTimeMillis();
    }

    public void setAdRequestEndTime(){
        this.adRequestEndTime = System.currentTimeMillis();
    }
}
