/*
 * Holds the labels and colors for the half-size popup ad's buttons and resolves each one for
 * display, using a built-in default whenever the field was never set.
 */
package com.admixer.core;

import android.graphics.Color;

public class APAdHalfPopupOption {
    boolean isDisableBackKey;
    String leftButtonText;
    String leftButtonColor;
    String rightButtonText;
    String rightButtonColor;
    String buttonFrameColor;
    boolean isUseRightButton;

    public String getLeftbuttonText(){
        return this.leftButtonText == null ? "광고종료" : this.leftButtonText;
    }

    public String getRightbuttonText(){
        return this.rightButtonText == null ? "앱종료" : this.rightButtonText;
    }

    public int getLeftButtonColor(){
        // A set color string must be one that Color.parseColor accepts, such as "#RRGGBB";
        // otherwise that call throws IllegalArgumentException.
        return this.leftButtonColor == null ? Color.parseColor("#575757") : Color.parseColor(this.leftButtonColor);
    }

    public int getRightButtonColor(){
        // With no right color set, the right button uses the left button's resolved color,
        // including the left default.
        return this.rightButtonColor == null ? getLeftButtonColor() : Color.parseColor(this.rightButtonColor);
    }

    public int getButtonFrameColor(){
        return this.buttonFrameColor == null ? Color.parseColor("#3d3d3d") : Color.parseColor(this.buttonFrameColor);
    }
}
