/*
 * Renders the HTML string from the server answer in a transparent WebView with JavaScript, reports
 * the first page finish or error once, and hands every navigation to the listener. Subclasses
 * change only loadContent and onNavigate.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * House ad whose answer carries its own HTML markup.
 */
public class RTBAdView extends BannerAdView {

	public RTBAdView(Context context) {
		super(context);
	}

	@Override
	public void setAdInfo(JSONObject config, JSONObject response) {
		// Only the answer is kept; the config is ignored here.
		this.adInfo = response;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void startLoad() {
		// Reset on each load, so every load reports exactly one outcome.
		isEventFired = false;

		setBackgroundColor(Color.TRANSPARENT);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Whichever of finish or error comes first wins; later callbacks are ignored.
				if (isEventFired)
					return;
				isEventFired = true;

				if (listener != null)
					listener.onAdLoaded(RTBAdView.this);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (isEventFired)
					return;
				isEventFired = true;

				if (listener != null)
					listener.onAdLoadFailed(RTBAdView.this, errorCode, description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from following the link itself; the owner
				// decides what to open.
				onNavigate(url);
				return true;
			}
		});
		loadContent();
	}

	void loadContent() {
		// The base URL gives relative links and scripts an origin; a missing html key loads an
		// empty page.
		loadDataWithBaseURL("http://localhost", adInfo.optString("html"), "text/html", "utf-8", null);
	}

	void onNavigate(String url) {
		if (listener != null)
			listener.onNeedOpenUrl(this, url);
	}
}
