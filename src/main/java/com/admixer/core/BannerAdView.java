/*
 * WebView that shows an image banner ad described by a JSON object. setAdInfo must run before
 * startLoad: it takes the image URL, the landing URL and the width mode, and startLoad wraps them
 * in a small HTML page whose image links to the landing URL. The WebViewClient reports the first
 * page finish or error to the AdItemViewListener, and it hands link navigation to that listener
 * instead of opening it in place. stopLoad blanks the page and detaches both the client and the
 * listener.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.admixer.DisplayUtil;
import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 자사배너
 *
 */
public class BannerAdView extends WebView implements AdItemView {
	/**
	 * Set once the first finish or error callback arrives, so the listener hears at most one load
	 * result per startLoad.
	 */
	boolean isEventFired;

	AdItemViewListener listener;

	JSONObject adInfo;
	String imageUrl;
	String landingUrl;
	int imageMode = 0;
	
	public BannerAdView(Context context) {
		super(context);
	}

	@Override
	public void setAdInfo(JSONObject response, JSONObject adInfo) {
		this.adInfo = adInfo;
		
		try {
			imageUrl = adInfo.getString("ad_url");
			imageMode = adInfo.getInt("image_mode");
			try {
				// The landing URL is optional; without it the link's href is empty.
				landingUrl = adInfo.getString("landing_url");
			}
			catch (Exception e) {
				landingUrl = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			imageUrl = null;
		}
	}

	@Override
	public void startLoad() {
		Logger.writeLog(Logger.LogLevel.Debug, "Initial House Ad Contents");

		isEventFired = false;

		// An answer without ad_url or image_mode loads nothing and is reported as a failure.
		if (imageUrl == null) {
			if (listener != null)
				listener.onAdLoadFailed(this, -1, "Invalid Protocol");
			return;
		}
		
		// imageMode 0 이면 320dp 고정 너비, 그 외에는 부모 너비에 맞춤
		int nWidth = imageMode == 0 ?  DisplayUtil.PixelFromDP(getContext(), 320) : ViewGroup.LayoutParams.MATCH_PARENT;
		// Height is fixed at 50dp in every mode, matching the 50px height the HTML below gives the
		// image.
		int nHeight = DisplayUtil.PixelFromDP(getContext(), 50);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(nWidth, nHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(layoutParams);
		setBackgroundColor(Color.TRANSPARENT);
		
		getSettings().setJavaScriptEnabled(false);

		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setAppCacheEnabled(false);
		this.getSettings().setDomStorageEnabled(false);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportZoom(false);
		
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (isEventFired)
					return;
				isEventFired = true;
				
				if (listener == null)
					return;

				listener.onAdLoaded(BannerAdView.this);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (isEventFired)
					return;
				
				isEventFired = true;
				
				if (listener == null)
					return;

				listener.onAdLoadFailed(BannerAdView.this, errorCode, description);
			}
			

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (listener != null)
					listener.onNeedOpenUrl(BannerAdView.this, url);
				// Returning true keeps the WebView from navigating by itself; a tap on the banner
				// link goes to the listener as onNeedOpenUrl instead.
				return true;
			}
		});
		String strImageSource = "<!DOCTYPE html><html><head><meta name=\"HandheldFriendly\" content=\"true\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/><style type=\"text/css\"> body { margin:0;padding:0; } </style></head><body>"+ 
						"<div style=\"position:absolute;width:100%;height:50px;overflow:hidden;\">" +
							"<a href=\""+ landingUrl + "\" target=\"_blank\"><img src=\"" + imageUrl + "\" style=\"width:100%;height:50px;margin:0;border:0;\" /></a>"+
						"</div>" +
						"</body></html>";
		// The page is passed inline as a string, with the local base URL serving as its origin.
		loadDataWithBaseURL("http://localhost", strImageSource, "text/html", "utf-8", null);
	}

	@Override
	public void stopLoad() {
		// Blanking the page before stopping replaces the banner content; once the client and
		// listener are cleared, later callbacks reach no one.
		loadUrl("about:blank");
		stopLoading();
		setWebViewClient(null);
		listener = null;
	}

	@Override
	public void setAdItemViewListener(AdItemViewListener listener) {
		this.listener = listener;
	}

	@Override
	public JSONObject getAdInfo() {
		return adInfo;
	}

	@Override
	public View getView() {
		return this;
	}

}
