/*
 * Loads and shows a full-screen "half" ad in a translucent dialog, driven through integer commands
 * sent to sendCommand. loadAd turns JSON options into an APAdInfo, creates an APAdLoader and
 * starts its request; the loader reports back through handleSingleEvent, and a successful load
 * sets hasAd and notifies the listener by reflection. displayAd then forces portrait, builds the
 * dialog around an APAdPager with either a close/next layout or a popup layout with colour
 * buttons, shows it and sends beacons. Every close path (close button, popup buttons, back key,
 * dismiss, loader close event) goes through closeDialog, which reports onClosedAd at most once per
 * display and calls stop to restore orientation and clear state. The listener must be set before
 * the load completes, and displayAd succeeds only after a successful load.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.Command.OnCommandCompletedListener;
import com.admixer.DelayedCommand;
import com.admixer.DisplayUtil;
import com.admixer.Logger;
import com.admixer.Logger.LogLevel;
import com.admixer.core.APAdInfo.HalfAdType;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class APAdHalf implements APSingleEventListener, OnDismissListener, OnCancelListener, OnCommandCompletedListener 
{
	/**
	 * Command ids understood by sendCommand; param1 and param2 are cast per command (Activity and
	 * JSONObject for loading, the listener for SET_LISTENER).
	 */
	static final int AP_CMD_SET_LISTENER = 1;
	static final int AP_CMD_SET_LOAD_AD  = 2;	
	static final int AP_CMD_STOP 		 = 3;
	static final int AP_CMD_DISPLAY_AD   = 4;
	static final int AP_CMD_GET_AD_DATA  = 5;
	static final int AP_CMD_GET_AD_REQUEST_TIME  = 6;
	
	/**
	 * Initial ad rectangle handed to the loader before the request starts.
	 */
	static final int DEFAULT_WIDTH = 300;
	static final int DEFAULT_HEIGHT = 250;

	/**
	 * Tag of the delayed command that reveals the close button; onCommandCompleted matches on it.
	 */
	static final int CID_SHOW_CLOSE = 1;
	
	Object listener;
	APAdInfo adInfo;
	Activity activity;
	ImageButton closeButton;
	DelayedCommand showCloseCommand;
	Dialog dialog;
	APAdLoader adLoader;
	/**
	 * Set only by a successful load and cleared by displayAd and stop, so each loaded ad can be
	 * displayed once.
	 */
	boolean hasAd;
	/**
	 * Starts true so that closing before any display reports nothing; displayAd sets it false once
	 * the dialog is shown.
	 */
	boolean closeFired = true;
	/**
	 * -100 marks "no orientation saved"; stop restores the activity orientation only when
	 * displayAd has replaced it.
	 */
	int lastOrientation = -100;

	/**
	 * Visible window area measured at load time and shared by the loader and the pager.
	 */
	Rect displayFrame;
	APAdPager adPager;
	/**
	 * Next button of the current layout; checkControlState shows it only while the pager can
	 * advance.
	 */
	View nextView;
	
	APAdHalfPopupOption popupAdOption;

    /**
     * Holds the instance from loadAd until stop.
     */
    static APAdHalf currentHalfAd;

	/**
	 * Returns null for commands without a result; DISPLAY_AD yields a Boolean, GET_AD_DATA the
	 * loader's result data or null, and GET_AD_REQUEST_TIME a string.
	 */
	public Object sendCommand(int id, Object param1, Object param2) {
		Object ret = null;
		
		switch(id) {
		case AP_CMD_SET_LISTENER:
			setListener(param1);
			break;
		case AP_CMD_SET_LOAD_AD:
			loadAd((Activity)param1, (JSONObject)param2);
			break;
		case AP_CMD_STOP:
			stop();
			break;
		case AP_CMD_DISPLAY_AD:
			ret = displayAd();
			break;
		case AP_CMD_GET_AD_DATA:
			if(adLoader != null) {
				ret = adLoader.getResultData();
			}
			break;
		case AP_CMD_GET_AD_REQUEST_TIME:
			if(adInfo != null) {
				// A request that has started but not ended reports "-1"; otherwise the two stamps
				// are subtracted, e.g. start 1000 and end 1250 give "250", and no request at all
				// gives "0".
				if(adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0)
					ret = Long.toString(-1); // request not ready
				else ret = Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
			}
			break;
		}
		
		
		return ret;
	}

	void setListener(Object listener) {
		this.listener = listener;
	}
	
	/**
	 * Looks up a public handleAdPackHalfAdEvent(Object, String, Integer, Object) on the listener's
	 * class at each call; code is boxed to Integer to match, and any lookup or invocation failure
	 * is printed and swallowed.
	 */
	void fireEvent(String name, int code, Object param) {
		if(listener == null)
			return;
	
		try {
			Method m = listener.getClass().getMethod("handleAdPackHalfAdEvent", new Class[] { Object.class, String.class, Integer.class, Object.class });
			
			m.invoke(listener, this, name, code, param);
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Any JSONException stops reading the remaining keys, yet the load below still runs with
	 * whatever was set; app_code is read first, so without it every later option keeps its
	 * default.
	 */
	void loadAd(Activity activity, JSONObject adOption) 
	{
		APAdInfo adInfo = new APAdInfo();
		adInfo.isBanner = false;
		adInfo.adShape = "3";
				
		try
		{
			adInfo.appCode = adOption.getString("app_code");
			// Reset before reading options so an absent close_delay means the close button is
			// shown at once.
			adInfo.closeDelay = 0;
			
			if(adOption.has("rtb_type")) adInfo.rtbType = adOption.getInt("rtb_type");
			if(adOption.has("close_delay")) adInfo.closeDelay = adOption.getInt("close_delay");
			// log_level and half_ad_type are ordinals, so they must lie within the enum's range or
			// values() throws an exception this catch does not handle.
			if(adOption.has("log_level")) Logger.setLogLevel(Logger.LogLevel.values()[adOption.getInt("log_level")]);
			
			if(adOption.has("use_background_alpha")) adInfo.isSetBackgroundAlpha = adOption.getBoolean("use_background_alpha");
			
			if(adOption.has("half_ad_type")) {
				HalfAdType halftype = HalfAdType.values()[adOption.getInt("half_ad_type")];
				if(halftype != null)
					adInfo.setHalfAdType(halftype);
				// Popup options are read only for the Popup type; a missing popup_option passes
				// null.
				if(adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup)) {
					JSONObject jb_popup = adOption.has("popup_option") ? adOption.getJSONObject("popup_option") : null;
					adInfo.setHalfAdPopupOption(jb_popup);
				}
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		loadAd(activity, adInfo);
	}
	
	/**
	 * Loads once per instance; a second call is ignored until stop has cleared adLoader.
	 */
	void loadAd(Activity activity, APAdInfo adInfo) 
	{
		if(adLoader != null) {
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd Already Loaded (2)");
			return;
		}
			
		this.adInfo = adInfo;
		this.adInfo.isBanner = false;
		this.adInfo.adShape = "3";
		this.activity = activity;
		this.adLoader = new APAdLoader(activity.getApplicationContext(), adInfo);
		this.adLoader.setSingleEventListener(this);

		// Set before the request starts, so the instance stays reachable while the loader works.
		APAdHalf.currentHalfAd = this;
		
		displayFrame = new Rect();
		// The visible frame excludes system decorations such as the status bar, and later sizes
		// the pager.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
		
		Rect adRect = new Rect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		adLoader.setAdRect(adRect);
		adLoader.setDisplayFrame(displayFrame);
		adLoader.startRequest();	
	}
	
	/**
	 * Returns false when no ad is loaded; hasAd is cleared before the dialog is built, so a second
	 * call fails until another load succeeds.
	 */
	@SuppressLint("InlinedApi")
	boolean displayAd() 
	{
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd try to display");
		if(hasAd == false) {
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd has no ad");
			return false;
		}
		
		hasAd = false;
		
		// The current orientation is saved so stop can put it back after the dialog forces
		// portrait.
		this.lastOrientation = this.activity.getRequestedOrientation();
		this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		dialog = createAdDialog(adLoader);
		
		if(this.adInfo.isSetBackgroundAlpha) {
			ColorDrawable cd = new ColorDrawable(Color.BLACK);
			// Alpha 150 of 255 dims the activity behind the ad.
			cd.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(cd);
		}
		// Hardware acceleration is requested only on API 11 and later.
		if(Build.VERSION.SDK_INT > 10) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		if(adLoader.adInfo.halfAdType.equals(HalfAdType.Popup) && adLoader.adInfo.halfAdPopupOption != null) {
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd DisableBackKey : "+adLoader.adInfo.halfAdPopupOption.isDisableBackKey);
			// With isDisableBackKey true the dialog is not cancelable, so the back key cannot
			// close it.
			dialog.setCancelable(!adLoader.adInfo.halfAdPopupOption.isDisableBackKey);
		}
		
		dialog.show();
		// Armed only after show, so the next close reports onClosedAd.
		closeFired = false;
		
		fireEvent("onDisplayedAd", 0, null);
		
		int webViewCount = adLoader.getWebViewCount();
		int pageSize = adLoader.getPageSize();
		// Beacons go to the first min(pageSize, webViewCount) web views; pageSize 3 with 2 web
		// views sends indexes 0 and 1.
		for(int i=0; i<pageSize; i++) {
			if(i == webViewCount) break;
			sendBeacon(adLoader.webViewItems.get(i).webView);
		}
		
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd displayed");
		return true;
	}

	void sendBeacon(WebView webView) 
	{
		if(adLoader == null)
			return;
		
		adLoader.sendBeacon(webView);
	}
	
	void sendClose() 
	{
		if(adLoader == null)
			return;
		
		int webViewCount = adLoader.getWebViewCount();
		int pageSize = adLoader.getPageSize();
		for(int i=0; i<pageSize; i++) {
			if(i == webViewCount) break;
		}
	}
	
	/**
	 * Returns at once when no loader exists. The loader stop and the clearing of adLoader and
	 * activity are posted to the UI thread, while the other fields are cleared right away.
	 */
	void stop() {
		if(adLoader == null)
			return;
		
		if(activity != null && this.lastOrientation != -100) {
			try {
				// Failures while restoring orientation are ignored so the rest of the cleanup
				// still runs.
				activity.setRequestedOrientation(this.lastOrientation);
			}catch(Throwable e) {}
		}
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd stopped");
		if(activity !=null){
			activity.runOnUiThread(new Runnable(){
				@SuppressLint("NewApi")
				@Override
				public void run() {
					adLoader.stopRequest();
					adLoader = null;
					activity = null;
				}
			});
		}
		adInfo = null;

		hasAd = false;
		
		if(dialog != null) {
			// The listeners are removed before dismiss so dismissing does not call onDismiss,
			// which would re-enter closeDialog and stop.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
		
		if(showCloseCommand != null) {
			// Cancelling the pending timer keeps it from touching the close button after teardown.
			showCloseCommand.cancel();
			showCloseCommand = null;
		}
		
		this.listener = null;

        APAdHalf.currentHalfAd = null;
	}

	@Override
	public void handleSingleEvent(int type, int code, int subCode, Object data) {
		switch(type) {
		case APAdLoader.CID_REQUEST_AD: // load completed
			handleLoadCompleted(code, (String)data);
			break;
		case APAdLoader.CID_REQUEST_AD + 1: // ad clicked
			APConfig.openUrl(activity, (String)data);
			fireEvent("onClickedAd", 0, null);
			break;
		case 4: // close requested
			closeDialog();
			break;
		}
	}

	
	/**
	 * Without a listener the result is dropped and hasAd stays false, so displayAd will refuse to
	 * show.
	 */
	void handleLoadCompleted(int errorCode, String errorText) {
		if(listener == null)
			return;
		
		if(errorCode == APConfig.ERR_SUCCESS) {
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd received ad");
			hasAd = true;
			fireEvent("onReceviedAd", 0, null);
		}else {
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd failed to receive ad");
			fireEvent("onFailedToReceiveAd", errorCode, errorText);
		}
	}
	
	/**
	 * Back key or outside cancel; closeDialog's flag keeps onClosedAd from firing twice.
	 */
	public void onCancel(DialogInterface dialog) 
	{
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd dialog canceled");
		closeDialog();
	}

	/**
	 * Reports onClosedAd only when a displayed dialog has not yet reported it, then always tears
	 * down through stop.
	 */
	void closeDialog() 
	{
		if(closeFired == false) {
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}

		stop();
	}
	
	public void onDismiss(DialogInterface dialog) {
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd dialog dismissed");
		closeDialog();
	}

	/**
	 * Also stores the dialog in the field, so stop can dismiss it; the dialog itself reports
	 * cancel and dismiss back to this object.
	 */
	Dialog createAdDialog(APAdLoader adLoader) {
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		Context context = activity.getApplicationContext();
		
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		
		adPager = new APAdPager(context, displayFrame);
		adPager.setAdLoader(adLoader);
 
		RelativeLayout layout = createControlLayout(adLoader.getImpType(), adPager);

		if(Build.VERSION.SDK_INT <= 7) {
			// FILL_PARENT and MATCH_PARENT have the same value; MATCH_PARENT is the name from API
			// 8.
			dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		else {
			dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		// Wait (Close Timer)
		if(adInfo.closeDelay != 0 && closeButton != null) {
			closeButton.setVisibility(View.INVISIBLE);
			showCloseCommand = new DelayedCommand(adInfo.closeDelay);
			showCloseCommand.setTag(CID_SHOW_CLOSE);
			showCloseCommand.setOnCommandResult(this);
			showCloseCommand.execute();
		}
		
		// Sets the next button's visibility for the first page.
		checkControlState();
		return dialog;
	}
	
	/**
	 * Only the Half impression type gets a layout; any other returns null. Basic ad types get the
	 * close/next layout, every other type the popup layout.
	 */
	RelativeLayout createControlLayout(APAdLoader.ImpType impType, APAdPager imgAdPager) {
		Context context = activity.getApplicationContext();
		RelativeLayout mainLayout = new RelativeLayout(context);
		boolean isBasic = imgAdPager.adLoader.adInfo.halfAdType.equals(HalfAdType.Basic);
		switch(impType) {
		case Half:
			if(isBasic)
				makeHalfControlLayout(mainLayout, imgAdPager);
			else makeHalfPopupControlLayout(mainLayout, imgAdPager);
			break;
		default:
			return null;
		}
		
		return mainLayout;
	}
	
	ImageView createTitleLogo() {
		ImageView logoView = new ImageView(activity.getApplicationContext());
		logoView.setImageBitmap(ImageResource.getTitleLogoButtonImage());
		logoView.setScaleType(ScaleType.FIT_XY);
		
		return logoView;
	}
	
	/**
	 * useThumbnail selects the half-size image. The Resources constructor on API 5+ lets the
	 * drawable follow screen density, and SRC_IN tints only the opaque pixels grey.
	 */
	ImageButton createCloseButton(boolean useThumbnail) {
		ImageButton closeButton = new ImageButton(activity.getApplicationContext());
		BitmapDrawable imgDrawable = null;
		if(Build.VERSION.SDK_INT > 4) imgDrawable = new BitmapDrawable(activity.getApplicationContext().getResources(),
				useThumbnail ? ImageResource.getHalfCloseButtonImage() :  ImageResource.getCloseButtonImage());
		else  imgDrawable = new BitmapDrawable(useThumbnail ? ImageResource.getHalfCloseButtonImage() :ImageResource.getCloseButtonImage());
		
		imgDrawable.setColorFilter(Color.parseColor("#a4a4a4"),Mode.SRC_IN);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageDrawable(imgDrawable);
		closeButton.setScaleType(ScaleType.FIT_XY);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
				
		});
		
		return closeButton;
	}
	
	@SuppressLint("NewApi")
	Button createNextButton(boolean useThumbnail) {
		Button nextButton = new Button(activity.getApplicationContext());
		BitmapDrawable imgDrawable = null;
		if(Build.VERSION.SDK_INT > 4) imgDrawable = new BitmapDrawable(activity.getApplicationContext().getResources(),
				useThumbnail ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
		else imgDrawable = new BitmapDrawable(useThumbnail ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
		if(Build.VERSION.SDK_INT > 15) nextButton.setBackground(imgDrawable);
		else nextButton.setBackgroundDrawable(imgDrawable);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		return nextButton;
	}
	
	/**
	 * Advances the pager, then refreshes the next button so it hides on the last page.
	 */
	void next() {
		adPager.next();
		checkControlState();
	}
	
	void checkControlState() {
		if(nextView != null) {
			if(adPager.canNext()) {
				nextView.setVisibility(View.VISIBLE);
			} else {
				nextView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	void makeHalfControlLayout(RelativeLayout layout, APAdPager pager) {
		// The ad area is the pager's goods size times its scale ratio, centred in the dialog.
		float scale = pager.getScaleRatio(pager.adLoader.getImpType());
		int controlWidth = (int) (pager.goodsWidth * scale);
		int controlHeight = (int) (pager.goodsHeight * scale);
		
		Context context = layout.getContext();
		
		RelativeLayout controlLayout = new RelativeLayout(context);
		
		RelativeLayout.LayoutParams cParam = new RelativeLayout.LayoutParams(controlWidth, controlHeight);
		
		cParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(controlLayout, cParam);
		
		// Screen size bucket sets deviceScale: large gives 1.5, anything above large 2.0, smaller
		// screens 1.0.
		int scaleLevel = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float deviceScale = 1.0f;
		if(scaleLevel == Configuration.SCREENLAYOUT_SIZE_LARGE)
			deviceScale = 1.5f;
		else if(scaleLevel > Configuration.SCREENLAYOUT_SIZE_LARGE)
			deviceScale = 2.0f;
		
		// Ad pager
		RelativeLayout.LayoutParams pParam = Build.VERSION.SDK_INT > 7 ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)
			: new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		controlLayout.addView(pager, pParam);
		
		
		// Close Button
		int rv = 15, rt = 5, rr = 5, rb = 15;
		// With deviceScale 1.5 the dp paddings 15, 5, 5, 15 become 22, 7, 7, 22 after truncation
		// and the 20 dp icon becomes 30 dp; each is converted to pixels by PixelFromDP.
		rv = (int) (rv*deviceScale);
		rt = (int) (rt*deviceScale);
		rr = (int) (rr*deviceScale);
		rb = (int) (rb*deviceScale);
		int padding = DisplayUtil.PixelFromDP(context, rv), paddingTop = DisplayUtil.PixelFromDP(context, rt)
				, paddingRight = DisplayUtil.PixelFromDP(context, rr), paddingBottom = DisplayUtil.PixelFromDP(context, rb);;
		int cWidth = (int) (20*deviceScale), cHeight = (int) (20*deviceScale);
		// The button's size includes its padding, giving a larger touch target than the icon: left
		// padding + icon + right padding wide, top + icon + bottom tall.
		int width = padding + DisplayUtil.PixelFromDP(context, cWidth) + paddingRight
				, height = paddingTop +  DisplayUtil.PixelFromDP(context, cHeight) + paddingBottom;
		RelativeLayout.LayoutParams cbParam = new RelativeLayout.LayoutParams(width, height);
		cbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton = createCloseButton(false);
		closeButton.setPadding(padding, paddingTop, paddingRight, paddingBottom);
		controlLayout.addView(closeButton, cbParam);
		
		// Next Button
		Button nextButton = createNextButton(false);
		
		// A square next button of 126*scale, raised by 62*scale from the bottom; scale 2 gives 252
		// px with a 124 px margin.
		RelativeLayout.LayoutParams nbParam1 = new RelativeLayout.LayoutParams((int) (126*scale),
				   	   (int) (126*scale));
		nbParam1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nbParam1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nbParam1.setMargins(0, 0, 0, (int) ((124*scale)/2));
		
		controlLayout.addView(nextButton, nbParam1);
		nextView = nextButton;
	}
	

	/**
	 * The popup stacks a strip of colour buttons under the ad area; it reads halfAdPopupOption, so
	 * it needs popup options to be present.
	 */
	void makeHalfPopupControlLayout(RelativeLayout layout, APAdPager pager) {

		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd Popup");
		Context context = layout.getContext();
		
		float scale = pager.getScaleRatio(pager.adLoader.getImpType());
		int controlWidth = (int) (pager.goodsWidth * scale);
		int controlHeight = (int) (pager.goodsHeight * scale);
		// The strip takes 12% of the ad height, but at least 55 dp times deviceScale; a 400 px ad
		// gives 48 px, raised to the minimum if that is smaller.
		int buttonHeight = (int) (controlHeight*(0.12));
		
		int scaleLevel = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float deviceScale = 1.0f;
		if(scaleLevel == Configuration.SCREENLAYOUT_SIZE_LARGE)
			deviceScale = 1.5f;
		else if(scaleLevel > Configuration.SCREENLAYOUT_SIZE_LARGE)
			deviceScale = 2.0f;
		
		if(DisplayUtil.DPFromPixel(context, buttonHeight) < 55*deviceScale) buttonHeight = DisplayUtil.PixelFromDP(context, 55*deviceScale);
		
		RelativeLayout popupMainLayout = new RelativeLayout(context);
		
		RelativeLayout.LayoutParams cParam = new RelativeLayout.LayoutParams(controlWidth, controlHeight + buttonHeight);
		
		cParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(popupMainLayout, cParam);
		
		RelativeLayout contentLayout = new RelativeLayout(context);
		// Alpha 204 of 255 gives a mostly opaque black backdrop.
		contentLayout.setBackgroundColor(Color.argb(204, 0, 0, 0));
		
		LinearLayout.LayoutParams tclParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		tclParam.weight = 1.0f;
		tclParam.setMargins(0, 0, 0, 0);
		popupMainLayout.addView(contentLayout, tclParam);
		
		// Ad pager
		RelativeLayout.LayoutParams pParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, controlHeight);
		contentLayout.addView(pager, pParam);
				
		// Next Button
		Button nextButton = createNextButton(false);
		
		RelativeLayout.LayoutParams nbParam = new RelativeLayout.LayoutParams((int) (126*scale),
																			   	   (int) (126*scale));
		nbParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bottom margin adds buttonHeight so the next button sits above the button strip
		// rather than behind it.
		nbParam.setMargins(0, 0, 0, (int) (buttonHeight + (124*scale)/2));
		
		contentLayout.addView(nextButton, nbParam);
		nextView = nextButton;
		
		RelativeLayout buttonLayout_outer = new RelativeLayout(context);
		buttonLayout_outer.setBackgroundColor(pager.adLoader.adInfo.halfAdPopupOption.getButtonFrameColor());
		
		RelativeLayout.LayoutParams blParam = new RelativeLayout.LayoutParams(controlWidth, buttonHeight);
		
		blParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		blParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		blParam.setMargins(0, 0, 0, 0);
		contentLayout.addView(buttonLayout_outer, blParam);
		
		// With a right button each side margin is 20*scale; with only the left button, a quarter
		// of the widened width, e.g. (600+60)/4 = 165 px, is used as both left padding and right
		// margin to narrow it toward the centre.
		int popupMarginButton = (int) (20.0f * scale);
		if(pager.adLoader.adInfo.halfAdPopupOption.isUseRightButton == false) {
			controlWidth += 60;
			popupMarginButton = controlWidth/4;
		}
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// 20 px vertical padding keeps the buttons inset from the strip's frame colour.
		buttonLayout.setPadding(popupMarginButton, 20, 0, 20);
		buttonLayout_outer.addView(buttonLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Button leftButton = createColorButton(context, scale, scale, pager.adLoader.adInfo.halfAdPopupOption.getLeftbuttonText(), pager.adLoader.adInfo.halfAdPopupOption.getLeftButtonColor(), false);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent("onLeftButtonClicked", 0, null);
				closeDialog();
			}
				
		});
		
		// Zero width with weight 1 splits the row equally; the same params are reused for the
		// right button, so both get the same right margin.
		LinearLayout.LayoutParams blParam1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		blParam1.weight = 1.0f;
		blParam1.setMargins(0, 0, popupMarginButton, 0);
		
		buttonLayout.addView(leftButton, blParam1);
		// Each popup button reports its own event before closing, so the listener hears the button
		// event and then onClosedAd.
		if(pager.adLoader.adInfo.halfAdPopupOption.isUseRightButton) {
			Button rightButton = createColorButton(context, scale, scale, pager.adLoader.adInfo.halfAdPopupOption.getRightbuttonText(), pager.adLoader.adInfo.halfAdPopupOption.getRightButtonColor(), false);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fireEvent("onRightButtonClicked", 0, null);
					closeDialog();
				}
			});
			buttonLayout.addView(rightButton, blParam1);
		}
	}
	
	/**
	 * The face is a top-to-bottom gradient from 1.36 to 0.88 of the given colour's brightness,
	 * reversed while pressed; stroke is 3*scale px and corners 6*scale. The pressed state is added
	 * before the wildcard because a StateListDrawable uses the first matching state.
	 */
	@SuppressLint("NewApi")
	Button createColorButton(Context context, float scaleWidth, float scaleHeight, String titleText, int colorValue, boolean isBlackStroke) 
	{
		int stopTopColor = DisplayUtil.setColorBrightness(colorValue, 1.36f);
		int stopBottomColor = DisplayUtil.setColorBrightness(colorValue, 0.88f);
		int strokeColor = isBlackStroke ? Color.BLACK : DisplayUtil.setColorBrightness(colorValue, 0.67f);
		
		GradientDrawable gDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {stopTopColor, stopBottomColor});
		gDrawable.setStroke((int) (3*scaleWidth), strokeColor);
		gDrawable.setCornerRadius(6*scaleWidth);
		
		GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {stopBottomColor, stopTopColor});
		
		pressedDrawable.setStroke((int) (3*scaleWidth), strokeColor);
		pressedDrawable.setCornerRadius(6*scaleWidth);
		
		StateListDrawable sDrawable = new StateListDrawable();
		sDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		sDrawable.addState(StateSet.WILD_CARD, gDrawable);
		
		Button colorButton = new Button(context);
		colorButton.setText(titleText);
		// Colours brighter than 0.5 get black text, darker ones white, for contrast.
		if(DisplayUtil.getColorBrightness(colorValue) > 0.5f)
			colorButton.setTextColor(Color.BLACK);
		else colorButton.setTextColor(Color.WHITE);
		colorButton.setPadding(0, 0, 0, 0);
		
		int scaleLevel = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float deviceScale = 1.0f;
		if(scaleLevel == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			deviceScale = 1.5f;
		}
		else if(scaleLevel > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			deviceScale = 2.0f;
		}
		// Text size is 15 dp scaled by the same screen size bucket as the layouts, e.g. 22.5 dp on
		// large screens.
		colorButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15.0f * deviceScale);
		colorButton.setTypeface(Typeface.DEFAULT_BOLD);
		if(Build.VERSION.SDK_INT > 15) colorButton.setBackground(sDrawable);
		else colorButton.setBackgroundDrawable(sDrawable);
		
		return colorButton;
	}
	/**
	 * Reveals the close button when the close delay elapses and drops the finished command so stop
	 * has nothing to cancel.
	 */
	@Override
	public void onCommandCompleted(Command command) {
		
		if(command.getTag() == CID_SHOW_CLOSE) {
			closeButton.setVisibility(View.VISIBLE);
			showCloseCommand = null;
		}
		
	}
	
}
