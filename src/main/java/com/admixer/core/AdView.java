/*
 * Banner variant of BaseAdView that shows one ad item view at a time and replaces it when a new
 * one arrives.
 */
package com.admixer.core;

import android.content.Context;
import android.os.Handler;

import com.admixer.ControlUtil;

/**
 * 광고 View 클래스
 *
 */
public class AdView extends BaseAdView {

	public AdView(Context context) {
		super(context);
		isInterstitial = false;
		
	}
	
	public void start(Handler handler) {
		internalStart(handler);
	}

	@Override
	protected void pushAdView(AdItemView adItemView) {
		oldAdView = currentAdView;

		// The new view is added before the old one is removed, so the layout is never empty during
		// the swap.
		addView(adItemView.getView());

		currentAdView = adItemView;

		this.setBackgroundColor(bgColor);
		if (oldAdView != null) {
			ControlUtil.unbindViewReferences(oldAdView.getView());
			removeView(oldAdView.getView());
		}
	}
	
	@Override
	public void stop() {
		cancelRequest();
		if (currentAdView != null) {
			ControlUtil.unbindViewReferences(currentAdView.getView());
		}
	}
	
	@Override
	protected String getAdShape() {
		return "banner";
	}

}
