/*
 * Wraps an ad loader so a host can load one full-screen interstitial ad and show it in a dialog,
 * driven through integer commands sent to sendCommand. loadAd builds an APAdInfo from JSON, starts
 * the APAdLoader, and registers itself as its event listener; the load result sets hasAd, which
 * displayAd requires before it builds a translucent dialog around an APAdPager. The close button,
 * back key, dismiss and popup buttons all reach closeDialog, which reports the close once and then
 * calls stop to tear everything down and restore orientation. Events reach the host listener by
 * reflection, not through a typed interface.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.DelayedCommand;
import com.admixer.DisplayUtil;
import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class APAdInterstitial implements APSingleEventListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, Command.OnCommandCompletedListener {

	APAdLoader adLoader;
	Object listener;
	APAdInfo adInfo;
	APAdInterstitialPopupOption popupAdOption;

	Activity activity;
	Dialog dialog;
	APAdPager adPager;
	View nextView;
	
	/**
	 * Starts true so no close event can be reported before an ad is shown; displayAd sets it false
	 * after showing the dialog, and closeDialog sets it back so the close event fires at most once
	 * per display.
	 */
	boolean closeFired = true;
	boolean hasAd;

	ImageButton closeButton;
	Rect displayFrame;
	
	/**
	 * -100 marks that no orientation has been saved yet; stop restores the orientation only when
	 * this has been changed by displayAd.
	 */
	int lastOrientation = -100;

	/**
	 * Static pointer to the instance that last began loading; stop clears it.
	 */
	static APAdInterstitial currentInterstitial;

	static final int AP_CMD_SET_LISTENER = 1;
	static final int AP_CMD_SET_LOAD_AD = 2;
	static final int AP_CMD_STOP = 3;
	static final int AP_CMD_DISPLAY_AD = 4;
	static final int AP_CMD_GET_AD_DATA = 5;
	static final int AP_CMD_GET_AD_REQUEST_TIME = 6;
	
	DelayedCommand showCloseCommand;
	static final int CID_SHOW_CLOSE = 1;
	
	static final int DEFAULT_WIDTH = 640;
	static final int DEFAULT_HEIGHT = 960;

	
	/**
	 * Single entry point for the host; param1 and param2 are cast per command, so a wrong type
	 * throws ClassCastException. Unknown commands and commands whose state is missing return null.
	 */
	public Object sendCommand(int command, Object param1, Object param2) {
		
		switch (command) {
		case AP_CMD_SET_LISTENER:
			this.setListener(param1);
			break;
		case AP_CMD_SET_LOAD_AD:
			this.loadAd((Activity)param1, (JSONObject)param2);
			break;
		case AP_CMD_STOP:
			this.stop();
			break;
		case AP_CMD_DISPLAY_AD:
			return this.displayAd();
		case AP_CMD_GET_AD_DATA:
			if(adLoader != null) return adLoader.getResultData();
			break;
		case AP_CMD_GET_AD_REQUEST_TIME:
			if(adInfo != null) {
				// A request that has started but not finished reports "-1"; otherwise the elapsed
				// time is end minus start, e.g. start 1000 and end 1350 give "350", and two zero
				// times give "0".
				if(adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0) return Long.toString(-1);
				return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
			}
			break;
		default: break;
		}

		return null;
	}
	
	void setListener(Object listener) {
		this.listener = listener;
	}

	/**
	 * Looks up handleAdPackInterstitialEvent(Object, String, Integer, Object) on the listener's
	 * class at each call and invokes it with this instance, the event name, the boxed error code
	 * and the extra object. A missing method or any exception from the listener is printed and
	 * swallowed, so events are silently lost rather than crashing the caller.
	 */
	void fireEvent(String methodName, int errorCode, Object obj) {
		if(listener == null) return;
		
		try {
			Method method = listener.getClass().getMethod("handleAdPackInterstitialEvent", Object.class, String.class, Integer.class, Object.class);
			method.invoke(listener, this, methodName, errorCode, obj);
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * app_code is read first with getString, so when it is missing the JSONException skips every
	 * later key, yet loading still goes ahead with the defaults set above. log_level and
	 * interstitial_ad_type are used as ordinals into their enums, so they must lie within the
	 * enum's range.
	 */
	void loadAd(Activity activity, JSONObject interstitialParam) {
		APAdInfo adInfo = new APAdInfo();
		adInfo.isBanner = false;
		adInfo.adShape = "2";
		try {
			adInfo.appCode = interstitialParam.getString("app_code");
			adInfo.closeDelay = 0;
            if (interstitialParam.has("rtb_type")) {
                adInfo.rtbType = interstitialParam.getInt("rtb_type");
            }

			if(interstitialParam.has("close_delay")) adInfo.closeDelay = interstitialParam.getInt("close_delay");
			if(interstitialParam.has("log_level")) Logger.setLogLevel(Logger.LogLevel.values()[interstitialParam.getInt("log_level")]);
			if(interstitialParam.has("use_background_alpha")) adInfo.isSetBackgroundAlpha = interstitialParam.getBoolean("use_background_alpha");

			if(interstitialParam.has("interstitial_ad_type")) {
				APAdInfo.InterstitialAdType type = APAdInfo.InterstitialAdType.values()[interstitialParam.getInt("interstitial_ad_type")];
				if(type != null) adInfo.setInterstitialAdType(type);
				// Only the Popup type reads popup_option, and a null option is passed on when the
				// key is absent.
				if(adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup)) {
					JSONObject popupOption = null;
					if(interstitialParam.has("popup_option")) {
						popupOption = interstitialParam.getJSONObject("popup_option");
					}
					adInfo.setInterstitialPopupOption(popupOption);				
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.loadAd(activity, adInfo);
	}

	
	/**
	 * A second call while a loader exists is ignored, so stop must run before this instance can
	 * load again.
	 */
	void loadAd(Activity activity, APAdInfo adInfo) {
		if(this.adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial Already Loaded (2)");
			return;
		}
		
		this.adInfo = adInfo;
		this.adInfo.isBanner = false;
		this.adInfo.adShape = "2";
		this.activity = activity;

		this.adLoader = new APAdLoader(activity.getApplicationContext(), adInfo);
		this.adLoader.setSingleEventListener(this);

		currentInterstitial = this;
		
		// The visible window frame is measured here at load time and reused later by the pager, so
		// it reflects the activity's layout when loading began, not when the ad is shown.
		displayFrame = new Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(displayFrame);

        Rect adRect = new Rect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);

        adLoader.setAdRect(adRect);
        adLoader.setDisplayFrame(displayFrame);
		
		this.adLoader.startRequest();
	}

	
	/**
	 * Returns false unless a successful load was reported; hasAd is cleared at once so each load
	 * can be shown only once.
	 */
	@SuppressLint("InlinedApi") boolean displayAd() {
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial try to display");
		if(!this.hasAd) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial has no ad");
			return false;
		}

		hasAd = false;

		// The current requested orientation is saved before forcing portrait, and stop puts it
		// back.
		lastOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		dialog = createAdDialog(this.adLoader);
		
		if(this.adInfo.isSetBackgroundAlpha) {
			ColorDrawable cd = new ColorDrawable(Color.BLACK);
			// Alpha 150 of 255 dims the activity behind the dialog with semi-transparent black.
			cd.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(cd);
		}

		if(Build.VERSION.SDK_INT > 10) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		if(this.adLoader.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup) && this.adLoader.adInfo.adPopupOption != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial DisableBackKey : " + this.adLoader.adInfo.adPopupOption.isDisableBackKey);
			// For popups the back key is disabled by making the dialog non-cancelable, which stops
			// onCancel from firing.
			dialog.setCancelable(!this.adLoader.adInfo.adPopupOption.isDisableBackKey);
		}

		dialog.show();
		closeFired = false;
		fireEvent("onDisplayedAd", 0, null);

		// Beacons are sent for the first min(pageSize, webViewCount) web views; e.g. a page size
		// of 3 with 2 web views sends beacons for indices 0 and 1 only.
		int viewCount = adLoader.getWebViewCount();
		int loopCount = adLoader.getPageSize();
		for(int i = 0; i < loopCount; i++) {
			if(i == viewCount) break;
			
			sendBeacon(adLoader.webViewItems.get(i).webView);
		}

		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial displayed");

		return true;
	}

	void sendBeacon(WebView webView) {
		if(adLoader == null) return;
		adLoader.sendBeacon(webView);
	}

	void sendClose() {
		if(adLoader == null) return;

		int viewCount = adLoader.getWebViewCount();
		int loopCount = adLoader.getPageSize();
		for(int i = 0; i < loopCount; i++) {
			if(i == viewCount) break;
			
		}
	}


	/**
	 * Safe to call repeatedly: after the first call nothing is done because the loader is gone, or
	 * is about to be cleared by the posted runnable.
	 */
	void stop() {
		
		if(adLoader == null) return;
		
		if(activity != null && lastOrientation != -100) try {activity.setRequestedOrientation(lastOrientation);} catch(Throwable e) {}

		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial stopped");

		// The loader is stopped and cleared on the UI thread, so adLoader and activity may still
		// be set briefly after stop returns while the remaining fields are cleared immediately.
		if(activity != null) activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				adLoader.stopRequest();
				adLoader = null;
				activity = null;
			}
		});
		
		adInfo = null;
		hasAd = false;
		
		if(dialog != null) {
			// The listeners are removed before dismiss so the dismiss does not call back into
			// closeDialog and stop again.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
		
		if(showCloseCommand != null) {
			showCloseCommand.cancel();
			showCloseCommand = null;
		}

		listener = null;
		currentInterstitial = null;
	}



	/**
	 * Runs the loader's events: load finished, a close request, and a URL to open, which also
	 * reports a click to the host.
	 */
	@Override public void handleSingleEvent(int adCmd, int resultCode, int dataValue, Object obj) {
		switch(adCmd) {
		case APAdLoader.CID_REQUEST_AD: // load completed
			handleLoadCompleted(resultCode, (String)obj);
			break;
		case 3: // close requested
			closeDialog();
			break;
		case APAdLoader.CID_REQUEST_AD + 1: // open url
			APConfig.openUrl(activity, (String)obj);
			fireEvent("onClickedAd", 0, null);
			break;
		}
	}


	void handleLoadCompleted(int resultCode, String error) {
		// With no listener set, hasAd is never raised, so displayAd will refuse to show even a
		// successful load.
		if(this.listener == null) return;

		if(resultCode == APConfig.ERR_SUCCESS) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial received ad");
			this.hasAd = true;
			fireEvent("onReceviedAd", 0, null);
		} else {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial failed to receive ad");
			fireEvent("onFailedToReceiveAd", resultCode, error);
		}
	}
	
	@Override public void onCancel(DialogInterface dialog) {
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial dialog canceled");
		closeDialog();
	}

	/**
	 * Both dismiss and cancel end here, and so do the close and popup buttons; closeFired keeps
	 * the host from receiving onClosedAd twice.
	 */
	void closeDialog() {
		if(!closeFired) {
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}
		this.stop();
	}

	@Override public void onDismiss(DialogInterface dialog) {
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial dialog dismissed");
		closeDialog();
	}


	/**
	 * Builds the dialog, hooks its dismiss and cancel callbacks to this instance, and lays out the
	 * pager and controls; createControlLayout also sets closeButton and nextView, which the steps
	 * below rely on.
	 */
	Dialog createAdDialog(APAdLoader adLoader) {
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		Context viewContext = activity.getApplicationContext();

		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);

		adPager = new APAdPager(viewContext, displayFrame);
		adPager.setAdLoader(adLoader);
		
		RelativeLayout layout = createControlLayout(adLoader.getImpType(), adPager);
		
		if(Build.VERSION.SDK_INT > 7) dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		else dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// A nonzero close_delay hides the close button and starts a delayed command;
		// onCommandCompleted shows the button again, and stop cancels the command if the dialog
		// closes first.
		if(adInfo.closeDelay != 0 && closeButton != null) {
			closeButton.setVisibility(View.INVISIBLE);
			showCloseCommand = new DelayedCommand(adInfo.closeDelay);
			showCloseCommand.setTag(CID_SHOW_CLOSE);
			showCloseCommand.setOnCommandResult(this);
			showCloseCommand.execute();
		}
		
		checkControlState();		
		return dialog;
	}


	/**
	 * Only the FrontFull impression type has a layout; any other type returns null. The Basic type
	 * gets the full-screen controls and every other interstitial type gets the popup layout with
	 * bottom buttons.
	 */
	RelativeLayout createControlLayout(APAdLoader.ImpType impType, APAdPager adPager) {
		Context viewContext = activity.getApplicationContext();
		RelativeLayout layout = new RelativeLayout(viewContext);

		boolean isBasic = adPager.adLoader.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Basic);

		switch (impType) {
		case FrontFull:
			if(isBasic) {
				makeFrontFullControlLayout(layout, adPager);
			} else {
				makeFrontFullPopupControlLayout(layout, adPager);
			}
			break;

		default:
			return null;
		}
		
		return layout;
	}

	ImageView createTitleLogo() {
		ImageView img = new ImageView(activity.getApplicationContext());
		img.setImageBitmap(ImageResource.getTitleLogoButtonImage());
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		return img;
	}

	ImageView createTitleLeftFrame() {
		ImageView img = new ImageView(activity.getApplicationContext());
		img.setImageBitmap(ImageResource.getTitleLeftButtonImage());
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		return img;
	}

	ImageView createTitleCenterFrame() {
		ImageView img = new ImageView(activity.getApplicationContext());
		img.setImageBitmap(ImageResource.getTitleCenterButtonImage());
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		return img;
	}

	ImageView createTitleRightFrame() {
		ImageView img = new ImageView(activity.getApplicationContext());
		img.setImageBitmap(ImageResource.getTitleRightButtonImage());
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		return img;
	}

	
	/**
	 * isHalf picks the smaller close image. On API levels above 4 the drawable is built with
	 * resources so the bitmap is scaled for the screen density.
	 */
	ImageButton createCloseButton(boolean isHalf) {
		ImageButton btn = new ImageButton(activity.getApplicationContext());

		Drawable image;		
		if(Build.VERSION.SDK_INT > 4) image = new BitmapDrawable(activity.getApplicationContext().getResources(), isHalf ? ImageResource.getHalfCloseButtonImage() :  ImageResource.getCloseButtonImage());
		else image = new BitmapDrawable(isHalf ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
		
		// SRC_IN keeps the image's alpha shape but paints every visible pixel the same grey.
		image.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);

		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setImageDrawable(image);
		btn.setScaleType(ImageView.ScaleType.FIT_XY);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				closeDialog();
			}
		});

		return btn;
	}


	@SuppressLint("NewApi") Button createNextButton(boolean isHalf) {
		Button btn = new Button(activity.getApplicationContext());

		Drawable image;
		if(Build.VERSION.SDK_INT > 4) image = new BitmapDrawable(activity.getApplicationContext().getResources(), isHalf ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
		else image = new BitmapDrawable(isHalf ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
		
		if(Build.VERSION.SDK_INT > 15) btn.setBackground(image); else btn.setBackgroundDrawable(image);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				next();
			}
		});
		
		return btn;
	}
	
	/**
	 * Advances the pager, then refreshes the next button so it hides once no further page exists.
	 */
	void next() {
		adPager.next();
		checkControlState();
	}
	
	void checkControlState() {
		if(nextView != null) nextView.setVisibility(adPager.canNext() ? View.VISIBLE : View.INVISIBLE);
	}
	
	
	/**
	 * Centers the ad at its scaled size, stretches the pager over it, and places the close button
	 * in the top-right corner and the next button near the bottom center.
	 */
	void makeFrontFullControlLayout(RelativeLayout parentLayout, APAdPager adPager) {

		float scale = adPager.getScaleRatio(adPager.adLoader.getImpType());
		int adWidth = (int)(adPager.goodsWidth * scale);
		int adHeight = (int)(adPager.goodsHeight * scale);

		Context viewContext = parentLayout.getContext();
		RelativeLayout adLayout = new RelativeLayout(viewContext);

		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(adWidth, adHeight);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);				
		parentLayout.addView(adLayout, layoutParam);
		
		float customDensity = 1.0f;
		int screenLayout_mask = viewContext.getApplicationContext().getResources().getConfiguration().screenLayout;
		screenLayout_mask = screenLayout_mask & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		// Screen size buckets scale the control sizes: normal or smaller screens use 1.0, large
		// screens 1.5, and anything above large 2.0.
		if(screenLayout_mask == Configuration.SCREENLAYOUT_SIZE_LARGE) customDensity = 1.5f;
		else if(screenLayout_mask > Configuration.SCREENLAYOUT_SIZE_LARGE) customDensity = 2.0f;

		if(Build.VERSION.SDK_INT > 7) layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		else layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		adLayout.addView(adPager, layoutParam);
		
		int padding_left = DisplayUtil.PixelFromDP(viewContext, (int)(15 * customDensity));
		int padding_right = DisplayUtil.PixelFromDP(viewContext, (int)(5 * customDensity));
		int padding_top = DisplayUtil.PixelFromDP(viewContext, (int)(5 * customDensity));
		int padding_bottom = DisplayUtil.PixelFromDP(viewContext, (int)(15 * customDensity));

		// The touch area is a 20dp icon plus padding; on a normal screen that is 15+5+20 = 40dp
		// wide and 5+15+20 = 40dp tall, and the padding mainly enlarges the area toward the left
		// and bottom.
		int closeWidth = padding_left + padding_right + DisplayUtil.PixelFromDP(viewContext, (int)(20  * customDensity));
		int closeHeight = padding_top + padding_bottom + DisplayUtil.PixelFromDP(viewContext, (int)(20  * customDensity));

		layoutParam = new RelativeLayout.LayoutParams(closeWidth, closeHeight);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		closeButton = createCloseButton(false);
		closeButton.setPadding(padding_left, padding_top, padding_right, padding_bottom);
		adLayout.addView(closeButton, layoutParam);

		Button nextBtn = createNextButton(false);
		// The next button is 126 by 126 units scaled to the ad, raised from the bottom by half of
		// 124 scaled units; e.g. a scale of 0.5 gives a 63px button with a 31px margin.
		int btnSize = (int)(126 * scale);
		RelativeLayout.LayoutParams nextParam = new RelativeLayout.LayoutParams(btnSize, btnSize);
		nextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int margin_bottom = (int) ((124 * scale) / 2);
		nextParam.setMargins(0, 0, 0, margin_bottom);
		adLayout.addView(nextBtn, nextParam);
		nextView = nextBtn;
	}

	
	/**
	 * Stacks the ad and a colored button strip in one centered block, with an 80% opaque black
	 * backdrop behind the pager and one or two popup buttons in the strip.
	 */
	void makeFrontFullPopupControlLayout(RelativeLayout parentLayout, APAdPager adPager) {
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial Full Popup");
		Context viewContext = parentLayout.getContext();

		float scale = adPager.getScaleRatio(adPager.adLoader.getImpType());
		int adWidth = (int)(adPager.goodsWidth * scale);
		int adHeight = (int)(adPager.goodsHeight * scale);

        double fhscale = 0.12;

        // The strip is 12% of the scaled ad height but never shorter than 55dp times the
        // size-bucket factor; e.g. 800px gives 96px, which on a 2x-density screen is 48dp and so
        // is raised to 55dp, or 110px on a normal screen.
        int BtnHeight = (int)(adHeight * fhscale);

        int screenLayout_mask = viewContext.getApplicationContext().getResources().getConfiguration().screenLayout;
        screenLayout_mask = screenLayout_mask & Configuration.SCREENLAYOUT_SIZE_MASK;
        float customDensity = 1.0f;
        if (screenLayout_mask == Configuration.SCREENLAYOUT_SIZE_LARGE)
            customDensity = 1.5f;
        else if (screenLayout_mask > Configuration.SCREENLAYOUT_SIZE_LARGE)
            customDensity = 2.0f;


		float btnHeightDp = DisplayUtil.DPFromPixel(viewContext,BtnHeight);

		if(btnHeightDp < 55.0f * customDensity) BtnHeight = DisplayUtil.PixelFromDP(viewContext, 55.0f * customDensity);


		RelativeLayout adLayout = new RelativeLayout(viewContext);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(adWidth, adHeight + BtnHeight);

		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		parentLayout.addView(adLayout, layoutParam);



		RelativeLayout childLayout = new RelativeLayout(viewContext);
		childLayout.setBackgroundColor(Color.argb(204, 0, 0, 0));

		LinearLayout.LayoutParams childParam;
		if(Build.VERSION.SDK_INT > 7) {
			childParam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			childParam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);			
		}

		childParam.weight = 1;
		childParam.setMargins(0, 0, 0, 0);
		adLayout.addView(childLayout, childParam);	

		childLayout.addView(adPager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adHeight));	


		Button nextBtn = createNextButton(false);
		int btnSize = (int)(126 * scale);
		RelativeLayout.LayoutParams nextParam = new RelativeLayout.LayoutParams(btnSize, btnSize);
		nextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The strip height is added to the margin so the next button sits above the strip instead
		// of behind it.
		int margin_bottom = (int) (BtnHeight + (124 * scale) / 2);
		nextParam.setMargins(0, 0, 0, margin_bottom);
		childLayout.addView(nextBtn, nextParam);
		nextView = nextBtn;


		RelativeLayout ButtonFrame = new RelativeLayout(viewContext);
		ButtonFrame.setBackgroundColor(adPager.adLoader.adInfo.adPopupOption.getButtonFrameColor());
		RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(adWidth, BtnHeight);
		rlParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlParam.setMargins(0, 0, 0, 0);
		childLayout.addView(ButtonFrame, rlParam);

		// With a right button, both buttons share the width with small scaled gaps. With one
		// button, a quarter of the widened ad width pads both sides; e.g. a 600px ad gives 660/4 =
		// 165px on each side. adWidth is changed only after the strip was sized, so the strip
		// keeps its width.
		int paddingX = (int)(20 * scale);

		if(!adPager.adLoader.adInfo.adPopupOption.isUseRightButton) {
			adWidth = adWidth + 60;
			paddingX = adWidth / 4;
		}
	

		int paddingY = 20;
		
		LinearLayout container = new LinearLayout(viewContext);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setPadding(paddingX , paddingY, 0, paddingY);

		ButtonFrame.addView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		
		Button leftbtn = createColorButton(viewContext, scale, scale,
					adPager.adLoader.adInfo.adPopupOption.getLeftbuttonText(),
					adPager.adLoader.adInfo.adPopupOption.getLeftButtonColor(), false);

		// Each popup button reports its own event before closing, so the host hears the button
		// click first and then onClosedAd.
		leftbtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View paramView) {
				fireEvent("onLeftButtonClicked", 0, null);
				closeDialog();
			}
		});

		LinearLayout.LayoutParams lrlParam = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
		lrlParam.weight = 1;
		lrlParam.setMargins(0, 0, paddingX, 0);
		container.addView(leftbtn, lrlParam);


		APAdInterstitialPopupOption opt = adPager.adLoader.adInfo.adPopupOption;
		if (opt.isUseRightButton) {
			Button negativeButton = createColorButton(viewContext, scale, scale,
						opt.getRightbuttonText(),
						adPager.adLoader.adInfo.adPopupOption.getRightButtonColor(), false);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View paramView) {
					fireEvent("onRightButtonClicked", 0, null);
					closeDialog();
				}
			});

			// Reuses the left button's layout parameters, so both buttons get equal weight and the
			// same right gap.
			container.addView(negativeButton, lrlParam);
		}
	}


	/**
	 * Builds a rounded button whose vertical gradient runs from a brighter to a darker shade of
	 * btnColor and flips while pressed. Stroke width and corner radius scale with Xrate.
	 */
	@SuppressLint("NewApi") Button createColorButton(Context context, float Xrate, float Yrate , String buttonTxt, int btnColor, boolean isBlackStroke) {
		GradientDrawable mainDrawable = null;
		GradientDrawable pressedDrawable = null;

		int colorMain = DisplayUtil.setColorBrightness(btnColor, 1.36f);

		int colorSub = DisplayUtil.setColorBrightness(btnColor, 0.88f);
		
		int strokeColor = isBlackStroke ? Color.BLACK : DisplayUtil.setColorBrightness(btnColor, 0.67f);
		
		mainDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { colorMain, colorSub });
		mainDrawable.setStroke((int)(3 * Xrate), strokeColor);
		mainDrawable.setCornerRadius(6 * Xrate);		

		pressedDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { colorSub, colorMain });
		pressedDrawable.setStroke((int)(3 * Xrate), strokeColor);
	 	pressedDrawable.setCornerRadius(6 * Xrate);		

	 	StateListDrawable drawable = new StateListDrawable();
		// The pressed state is added before the wildcard because a StateListDrawable uses the
		// first state that matches; in the other order the wildcard would always win.
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
	 	drawable.addState(StateSet.WILD_CARD, mainDrawable);

	 	Button btnObj = new Button(context);
	 	btnObj.setText(buttonTxt);

	 	// Dark text on bright colors and white text on dark ones keeps the label readable; 0.5 is
	 	// the brightness cut-off.
	 	if(DisplayUtil.getColorBrightness(btnColor) > 0.5f) {
	 		btnObj.setTextColor(Color.BLACK);
	 	} else {
	 		btnObj.setTextColor(Color.WHITE);
	 	}
		 btnObj.setPadding(0,0,0,0);
		float customDensity = 1.0f;
		int screenLayout_mask = context.getApplicationContext().getResources().getConfiguration().screenLayout;
		screenLayout_mask = screenLayout_mask & Configuration.SCREENLAYOUT_SIZE_MASK;

		if(screenLayout_mask == Configuration.SCREENLAYOUT_SIZE_LARGE) customDensity = 1.5f;
		else if(screenLayout_mask > Configuration.SCREENLAYOUT_SIZE_LARGE) customDensity = 2.0f;

		btnObj.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * customDensity);
	 	btnObj.setTypeface(Typeface.DEFAULT_BOLD);

		if(Build.VERSION.SDK_INT > 15) btnObj.setBackground(drawable); else btnObj.setBackgroundDrawable(drawable);
		
		return btnObj;
	}	

	
	@Override
	public void onCommandCompleted(Command command) {
		// Only the delayed close-reveal command is handled: it shows the hidden close button and
		// drops the reference so stop has nothing left to cancel.
		if(command.getTag() == CID_SHOW_CLOSE) {
			closeButton.setVisibility(View.VISIBLE);
			showCloseCommand = null;
		}
	}
}
