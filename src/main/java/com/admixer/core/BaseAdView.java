/*
 * Fetches one ad description from a JSON endpoint, builds a child view to render it, and reports
 * each stage as a Message to a caller-supplied Handler. internalStart stores the handler and calls
 * sendAdRequest, which clears any earlier request, builds a query URL and runs a JSONCommand whose
 * completion reaches handleAdRequest. That method picks a rich, banner or RTB item view from
 * ad_shape and code_type and starts its load. The item view then calls back through onAdLoaded,
 * onAdLoadFailed, onAdClicked and onNeedOpenUrl, which send events, show the view through the
 * subclass's pushAdView and open landing targets. apiKey and adConfig, read by the request and the
 * load, are set by setAdConfig.
 */
package com.admixer.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.HttpCommand;
import com.admixer.JSONCommand;
import com.admixer.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdView extends RelativeLayout implements Command.OnCommandCompletedListener, AdItemView.AdItemViewListener {

	/**
	 * Tag set on the ad request and checked in onCommandCompleted to route the completed command
	 * to handleAdRequest.
	 */
	protected final int CID_AD_REQUEST = 1;
	/**
	 * Values for rtbVAlign; getRTBLayoutParams treats any value other than top or bottom as
	 * center.
	 */
	static final int RTB_V_ALIGN_TOP = 0;
	static final int RTB_V_ALIGN_CENTER = 1;
	static final int RTB_V_ALIGN_BOTTOM = 2;
	
	String adapterName;
	
	protected Handler eventHandler;
	
	JSONObject adData;
	protected JSONObject adConfig;
	
	/**
	 * Item view being loaded; set by handleAdRequest, cleared by cancelRequest, and what displayAd
	 * pushes.
	 */
	AdItemView loadingAdView;
	AdItemView currentAdView;
	AdItemView oldAdView;
	
	protected JSONCommand adRequest;
	protected String apiKey;
	protected String ad_cd;
	
	boolean isInterstitial;
	/**
	 * When true, onAdLoaded only reports receipt and the caller must call displayAd to show the
	 * ad.
	 */
	boolean loadOnly = false;
	
	/**
	 * Set by fireAdReceived; fireAdDisplayed clears it for interstitials only, so a banner keeps
	 * it after display.
	 */
	boolean hasDisplayableAd = false;
	
	int bgColor;
	int rtbVAlign = RTB_V_ALIGN_CENTER;
	/**
	 * Set when an html code_type ad is created, making onAdLoaded resize the view for the RTB
	 * network.
	 */
	boolean isRTB = false;
	
	/**
	 * The handler must be stored before the request, because every later event is sent through it.
	 */
	protected void internalStart(Handler handler) {
		eventHandler = handler;
		sendAdRequest();
	}
	
	public void setAdConfig(JSONObject config) {
		adConfig = config;
		
		try {
			apiKey = config.optString("app_code", null);
			if(config.has("log_level")) {
				// log_level is used as an ordinal index into Logger.LogLevel.
				Logger.setLogLevel(Logger.LogLevel.values()[config.getInt("log_level")]);
			}
			// app_code and name may be absent; a JSONException on any other key aborts the rest
			// of the settings.
			adapterName = config.optString("name", null);
			if(config.has("adData"))
				adData = config.getJSONObject("adData");
			if(config.has("load_only")) {
				loadOnly = config.getBoolean("load_only");
			}
			if(config.has("rtbVAlign")) {
				rtbVAlign = config.getInt("rtbVAlign");
			}
		} catch(JSONException e) {}
	}
	
	/**
	 * Returns true only when an ad was received and its view still exists; for interstitials a
	 * second call returns false until another ad arrives, since fireAdDisplayed clears the flag.
	 */
	public Boolean displayAd() {
		if(hasDisplayableAd && loadingAdView != null) {
			pushAdView(loadingAdView);
			fireAdDisplayed();
			return true;
		}
		
		return false;
	}
	
	public abstract void stop();
	
	protected abstract void pushAdView(AdItemView view);
	protected abstract String getAdShape();
	
	
	
	public BaseAdView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detaching from the window always stops the subclass's ad lifecycle.
		stop();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * Cancels an in-flight request and a partly loaded item view and nulls both, so a new request
	 * starts without an earlier one still pending.
	 */
	void cancelRequest() {
		if(adRequest != null) {
			adRequest.cancel();
			adRequest = null;
		}
		if(loadingAdView != null) {
			loadingAdView.stopLoad();
			loadingAdView = null;
		}
	}
	
	void sendAdRequest() {
		cancelRequest();
		
		// udid is added only when an advertising id is available, and udid_use is 0 when ad
		// tracking is limited.
		StringBuilder builder = new StringBuilder(Common.HOUSE_AD_IMPRESS_URL);
		builder.append(String.format("?ax_key=%s", apiKey));
		builder.append("&response_type=json");
		builder.append(String.format("&device_model=%s", Common.getDeviceModel()));
		builder.append("&sdk_version=1.4.7");
		builder.append("&module_version=0.624");
		builder.append(String.format("&os_version=%s", Common.getOSVersion()));
		builder.append(String.format("&platform=%s", Common.PLATFORM));
		
		String udid = Common.getAndroidAdId(getContext());
		if(udid != null)
			builder.append(String.format("&udid=%s", udid));
		
		if(Common.getAdIdLimited())
			builder.append("&udid_use=0");
		else 
			builder.append("&udid_use=1");
		
		builder.append(String.format("&network=%s", Common.getNetworkType(getContext())));
		builder.append(String.format("&ad_shape=%s", getAdShape()));
		builder.append(String.format("&lang=%s", Locale.getDefault().getLanguage()));
		
		// Banners ask for a fixed 320x50 slot; interstitials send no size.
		if(!isInterstitial) {
			builder.append("&width=320");
			builder.append("&height=50");
		}
		
		String strUrl = builder.toString();
		adRequest = new JSONCommand(getContext(), strUrl);
		adRequest.setOnCommandResult(this);
		adRequest.setTag(CID_AD_REQUEST);
		adRequest.execute();
	}
	
	@Override 
	public void onCommandCompleted(Command command) {
		if(command.getTag() == CID_AD_REQUEST) {
			// The body is read from the adRequest field rather than the passed command.
			JSONObject data = adRequest.getBody();
			handleAdRequest(data);
		}
	}
	
	void fireAdReceiveFailed(int errCode, String errMsg)
	{
		Logger.writeLog(Logger.LogLevel.Debug, errMsg);

		// 4: interstitial receive failed, 2: banner receive failed
		int what = isInterstitial ? 4 : 2;
		
		// The error code travels as arg1 and the message as obj.
		Message msg = eventHandler.obtainMessage(what, errCode, 0, errMsg);
		eventHandler.sendMessage(msg);
	}
	
	void fireAdReceived() {
		// No event is sent if cancelRequest already dropped the loading view.
		if(loadingAdView == null) return;
		
		// 3: interstitial received, 1: banner received
		int what = isInterstitial ? 3 : 1;

		Message msg = eventHandler.obtainMessage(what);
		eventHandler.sendMessage(msg);
		
		hasDisplayableAd = true;
	}
	
	void fireAdDisplayed() {
		if(isInterstitial && hasDisplayableAd) {
			hasDisplayableAd = false;
			
			// 7: interstitial displayed
			Message msg = eventHandler.obtainMessage(7);
			eventHandler.sendMessage(msg);
		}
	}
	
	void fireAdClicked() {
		// 6: ad clicked
		Message msg = eventHandler.obtainMessage(6);
		eventHandler.sendMessage(msg);
	}
	
	void handleAdRequest(JSONObject json)
	{
		// A nonzero request error code skips parsing and is forwarded as the failure code.
		if(adRequest.getErrorCode() != 0) {
			fireAdReceiveFailed(adRequest.getErrorCode(), adRequest.getErrorMsg());
			return;
		}
		
		JSONObject response = adRequest.getBody();
		// Reset for every response, so a response without ext_color stays transparent.
		bgColor = Color.TRANSPARENT;
		
		String adShape;
		String codeType;
		try {
			// ad_shape and ad_cd are required; if either is missing the failure event carries code
			// -1.
			adShape = response.getString("ad_shape");
			ad_cd = response.getString("ad_cd");
		} catch (JSONException e) {
			e.printStackTrace();
			fireAdReceiveFailed(-1, "Invalid Protocol");
			return;
		}
		
		try {
			String extColor = response.optString("ext_color");
			if(extColor != null && extColor.length() > 0) {
				// ext_color is read as six hex digits RRGGBB, e.g. "FF8000" gives rgb(255, 128,
				// 0); a short or non-hex value throws, the catch swallows it, the color stays
				// transparent and the iserial copy is skipped.
				bgColor = Color.rgb(
					Integer.parseInt(extColor.substring(0, 2), 16), 
					Integer.parseInt(extColor.substring(2, 4), 16),
					Integer.parseInt(extColor.substring(4, 6), 16));
			}
			
			// Writes iserial into the adData object taken from the config, so the config sees the
			// change too.
			if(adData != null && response.has("iserial"))
				adData.put("iserial", response.getString("iserial"));
		} catch (Throwable e) {}

		// Shape "2" always takes the rich view. Other shapes pick by code_type, and an unknown
		// code_type loads nothing and sends a failure event.
		if("2".equals(adShape)) { // rich ad
			loadingAdView = createRichAdView();
		} 
		else {
			try {
				codeType = response.getString("code_type");
			} catch (JSONException e) {  // code_type 필드가 없으면 general로 처리
				codeType = "general";
			}
			
			if("general".equals(codeType)) {
				loadingAdView = createBannerAdView();
			}
			else if("html".equals(codeType)) {
				loadingAdView = createRTBAdView();
			}
			else {
				loadingAdView = null;
				fireAdReceiveFailed(-1, "Invalid Protocol");
			}
		} 

		if(loadingAdView != null) {
			// The item view gets both the config and the full response, and reports back to this
			// class.
			loadingAdView.setAdItemViewListener(this);
			loadingAdView.setAdInfo(adConfig, response);
			loadingAdView.startLoad();
		}
	}
	
	AdItemView createBannerAdView() {
		AdItemView view = new BannerAdView(getContext());
		return view;
	}
	
	AdItemView createRichAdView() {
		AdItemView view = new RichAdView(getContext());
		return view;
	}
	
	AdItemView createRTBAdView() {
		// Marks the ad as RTB and gives it a 50 dp height until onAdLoaded may adjust it.
		isRTB = true;
		
		AdItemView view = new RTBAdView(getContext());
		view.setLayoutParams(getRTBLayoutParams(50));
		return view;
	}
	
	/**
	 * Builds params 320 dp wide and height dp tall, placed by rtbVAlign: top or bottom edge
	 * centered horizontally, otherwise centered in the parent.
	 */
	RelativeLayout.LayoutParams getRTBLayoutParams(int height) {
		int adWidth = DisplayUtil.PixelFromDP(getContext(), 320);
		int adHeight = DisplayUtil.PixelFromDP(getContext(), height);
		
		LayoutParams params = new LayoutParams(adWidth, adHeight);

		if(rtbVAlign == RTB_V_ALIGN_TOP) {
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else if(rtbVAlign == RTB_V_ALIGN_BOTTOM) {
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		else {
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		
		return params;
	}
	
	
	@Override
	public void onAdLoaded(AdItemView view) {
		if(isRTB) {
			int height = 50;
			try {
				// An ad from the named network gets 48 dp instead of 50; if rtb_adnetwork is
				// absent the JSONException leaves the 50 dp set at creation.
				if(((String)view.getAdInfo().get("rtb_adnetwork")).equals("Cauly"))
					height = 48;
				view.getView().setLayoutParams(getRTBLayoutParams(height));
			} catch (JSONException e) {
			}
		}
		
		// The received event always fires before the push, so hasDisplayableAd is true when
		// fireAdDisplayed checks it. With loadOnly, display waits for displayAd().
		if(!loadOnly) {
			fireAdReceived();
			pushAdView(view);
			fireAdDisplayed();
		}
		else
			fireAdReceived();
	}

	@Override
	public void onAdLoadFailed(AdItemView view, int errCode, String errMsg) {
		fireAdReceiveFailed(errCode, errMsg);
	}
	
	@Override
	public void onAdClicked(AdItemView view) {
		// landing_url is required and landing_type defaults to web.
		JSONObject adInfo = view.getAdInfo();
		String landingType, landingUrl;
		
		try {
			landingUrl = adInfo.getString("landing_url");
			if(adInfo.has("landing_type")) {
				landingType = adInfo.getString("landing_type");
			}
			else
				landingType = "web";
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		if(landingUrl == null || landingUrl.length() == 0) { 
			Logger.writeLog(Logger.LogLevel.Debug, "Landing url is empty");
			return;
		}
		
		if(landingType.equals("web")) {
			openUrl(landingUrl);
		}
		else if(landingType.equals("market")) {
			// Full URLs open directly; anything else is taken as a package name, launched if
			// installed or else opened on its market details page.
			if(landingUrl.startsWith("market://") || landingUrl.startsWith("http://") || landingUrl.startsWith("https://")) {
				openUrl(landingUrl);
			}
			else if (executeApp(landingUrl) == false) { // LandingUrl이 packagename인 경우: 설치되어 있으면 실행, 없으면 마켓으로
				gotoMarket(landingUrl);
			}
		}
		else if(landingType.equals("tstore")) {
			if( (landingUrl.startsWith("tstore://")) || (landingUrl.startsWith("http://")) ) {
				openUrl(landingUrl);
			} else {
				String strUrl = String.format("tstore://PRODUCT_VIEW/%s/0", landingUrl);
				openUrl(strUrl);
			}			
		}
		
		// Reached for every landing type, including unknown ones that open nothing, and whether or
		// not opening worked.
		reportAdClicked(adInfo);
		
		fireAdClicked();
	}
	
	@Override
	public void onNeedOpenUrl(AdItemView view, String url) {
		// Unlike onAdClicked, the click is reported only when the URL actually opened.
		if(openUrl(url)) {
			reportAdClicked(view.getAdInfo());
		}
	}

	boolean openUrl(String strUrl) {
		Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + strUrl);
		
		// A string with no scheme separator, such as a bare host name, is treated as http.
		if(!strUrl.contains(":")) {
			strUrl = "http://" + strUrl;
		}
		
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PackageManager pManager = getContext().getPackageManager();
			List<ResolveInfo> candidates = pManager.queryIntentActivities(i, 0);
			
			// Pins the intent to the first resolving activity; if none resolve, the unpinned start
			// throws and the method returns false.
			if(candidates.isEmpty() == false)
			{
				i.setClassName(candidates.get(0).activityInfo.packageName, candidates.get(0).activityInfo.name);
				Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + candidates.get(0).activityInfo.packageName);
				
				getContext().startActivity(i);
				
				return true;
			}
			
			getContext().startActivity(i);
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	void reportAdClicked(JSONObject adInfo) {
		// Clicks for the admixerrtb adapter are not reported here.
		if("admixerrtb".equals(adapterName)) return;
		
		// The request includes the ad_cd saved from the last response; the result is not read.
		StringBuilder builder = new StringBuilder(Common.HOUSE_AD_CLICK_URL);
		builder.append(String.format("?ax_key=%s", apiKey));
		builder.append(String.format("&ad_cd=%s", ad_cd));
		builder.append("&response_type=json");
		builder.append(String.format("&device_model=%s", Common.getDeviceModel()));
		builder.append("&sdk_version=1.4.7");
		builder.append("&module_version=0.624");
		builder.append(String.format("&os_version=%s", Common.getOSVersion()));
		builder.append(String.format("&platform=%s", Common.PLATFORM));
		
		String udid = Common.getAndroidAdId(getContext());
		if(udid != null)
			builder.append(String.format("&udid=%s", udid));
		
		builder.append(String.format("&network=%s", Common.getNetworkType(getContext())));
		builder.append(String.format("&lang=%s", Locale.getDefault().getLanguage()));
		
		String strUrl = builder.toString();
		
		HttpCommand command = new HttpCommand();
		command.setUrl(strUrl);
		command.execute();
	}
	
	/**
	 * Scans launcher activities, sorted by display name, for the package and launches the first
	 * match; returns false when none matches or anything throws.
	 */
	boolean executeApp(String packagename) {
		try
		{
			boolean appExist = false;
			int index = 0;

			final PackageManager pm = getContext().getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
			Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));		

			// 설치된 앱중에서 찾는다
			for (int i = 0; i < pkgAppsList.size(); i++) {
				if (pkgAppsList.get(i).activityInfo.applicationInfo.packageName.equals(packagename)) {
					appExist = true;
					index = i;
					break;
				}
			}

			// 설치된 앱이면
			if(appExist)
			{	
				// 이미 실행중이던 앱은 그 위치부터 다시 시작하게 한다
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				intent.setComponent(new ComponentName(pkgAppsList.get(index).activityInfo.applicationInfo.packageName, pkgAppsList.get(index).activityInfo.name));

				getContext().startActivity(intent);

				return true;
			}
			return false;
		}
		catch(Throwable e) {
			return false;
		}
	}

	/**
	 * Pins the market intent to the first handler whose package info can be read; if none
	 * qualifies the intent stays unpinned and any start failure returns false.
	 */
	boolean gotoMarket(String pkg) {
		String strUrl = String.format("market://details?id=%s", pkg);
		String.format(strUrl);
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		String packageName = "";
		
		PackageManager pManager = getContext().getPackageManager();
		List<ResolveInfo> listApps = pManager.queryIntentActivities(i, 0);
		int count = listApps.size();
		
		for(int idx=0; idx<count; ++idx) {
			packageName = listApps.get(idx).activityInfo.applicationInfo.packageName;
			
			try {
				pManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				packageName = "";
			}
			
			if(packageName.length() > 0) {
				break;
			}
		}
		
		if(packageName != null && packageName.length() > 0) {
			i.setPackage(packageName);
		}
		
		Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName : " + packageName);
		
		try {
			// Started from the application context, which is why the intent carries
			// FLAG_ACTIVITY_NEW_TASK.
			getContext().getApplicationContext().startActivity(i);
			return true;
		} catch(Exception e) {
			return false;
		}
	}
}
