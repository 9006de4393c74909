/*
 * Holds optional popup button labels and color strings. Each getter returns a fixed default when
 * its field is null; otherwise it parses the stored string into an Android color int.
 */
package com.admixer.core;

import android.graphics.Color;

public class APAdInterstitialPopupOption {
	String leftButtonText;
	String rightButtonText;
	String leftButtonColor;
	String rightButtonColor;
	String buttonFrameColor;
	boolean isUseRightButton;
	boolean isDisableBackKey;
	
	public String getLeftbuttonText() {
		return leftButtonText == null ? "광고종료" : leftButtonText;
	}
	
	public String getRightbuttonText() {
		return rightButtonText == null ? "앱종료" : rightButtonText;
	}
	
	public int getLeftButtonColor() {
		if(leftButtonColor == null) {
			return Color.parseColor("#575757");
		}else {
			return Color.parseColor(leftButtonColor);
		}
		
	}
	
	public int getRightButtonColor() {
		// An unset right color reuses the left color, which in turn falls back to its own default.
		if(rightButtonColor == null) {
			return getLeftButtonColor();
		}else {
			return Color.parseColor(rightButtonColor);
		}
	}
	
	public int getButtonFrameColor() {
		if(buttonFrameColor == null) {
			return Color.parseColor("#3d3d3d");
		}else{
            return Color.parseColor(buttonFrameColor);
		}
	}
}
