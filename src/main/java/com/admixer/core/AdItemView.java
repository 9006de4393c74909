/*
 * Contract for a house ad view: it is given its config and server answer, loads, and reports load,
 * failure, click and URL requests to one listener.
 */
package com.admixer.core;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * One house ad as BaseAdView loads and shows it.
 */
public interface AdItemView {
	interface AdItemViewListener {
		void onAdLoaded(AdItemView view);

		void onAdLoadFailed(AdItemView view, int errCode, String errMsg);

		void onAdClicked(AdItemView view);

		/**
		 * Asks the owner to open a URL instead of the ad view navigating itself.
		 */
		void onNeedOpenUrl(AdItemView view, String url);
	}

	void setAdInfo(JSONObject config, JSONObject response);

	void startLoad();

	void stopLoad();

	void setAdItemViewListener(AdItemViewListener listener);

	JSONObject getAdInfo();

	View getView();

	void setLayoutParams(ViewGroup.LayoutParams params);
}
