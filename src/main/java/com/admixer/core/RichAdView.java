package com.admixer.core;

import android.content.Context;

/**
 * Rich house ad: the page at the answer's ad_url, with JavaScript. A tap that navigates counts as
 * the ad's click, so BaseAdView lands by landing_type.
 */
public class RichAdView extends RTBAdView {

	public RichAdView(Context context) {
		super(context);
	}

	@Override
	void loadContent() {
		// The page is loaded directly; a missing ad_url loads "".
		loadUrl(adInfo.optString("ad_url"));
	}

	@Override
	void onNavigate(String url) {
		// The url is not passed on; only the click is reported.
		if (listener != null)
			listener.onAdClicked(this);
	}
}
