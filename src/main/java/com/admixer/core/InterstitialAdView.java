/*
 * Shows a loaded interstitial ad full screen inside a translucent Dialog with a drawn close
 * button. loadInterstitialAd records the activity and starts the base request; pushAdView wraps
 * the item view with the button, saves the activity's requested orientation, forces portrait and
 * shows the dialog. Dismissing the dialog reaches onDismiss, which sends the closed event and
 * calls stop. stop cancels loading, dismisses the dialog, detaches this view and restores the
 * saved orientation, and the isStopped flag lets it run only once.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admixer.ControlUtil;
import com.admixer.DisplayUtil;

public class InterstitialAdView extends BaseAdView implements DialogInterface.OnDismissListener, View.OnClickListener {

	static final int ID_CLOSE = 100;
	static final int CLOSE_BUTTON_PADDING = 15;
	
	Activity activity;
	
	Dialog dialog;
	
	/**
	 * One-shot guard: once set, stop returns at once.
	 */
	boolean isStopped = false;
	/**
	 * -100 means no orientation has been saved yet, so stop leaves the activity's orientation
	 * alone.
	 */
	int currentOrientation = -100;
	
	public InterstitialAdView(Context context) {
		super(context);
		
		isInterstitial = true;
	}
	
	public void loadInterstitialAd(Activity activity, Handler handler) {
		// pushAdView builds its views and dialog from this activity, so it must be set before the
		// ad loads.
		this.activity = activity;
		internalStart(handler);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void pushAdView(AdItemView view) {
		FrameLayout.LayoutParams containerParam;
		
		if(Build.VERSION.SDK_INT > 7) {
			containerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		} else {
			containerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		}
		
		RelativeLayout container = new RelativeLayout(activity);
		container.addView(view.getView(), containerParam);

		int bgColor = Color.BLACK;
		Button closeBtn = createCloseButton(activity, bgColor);
		closeBtn.setId(ID_CLOSE);
		closeBtn.setOnClickListener(this);
		
		container.addView(closeBtn);
		
		// Saved so stop can restore the orientation the activity had before the ad.
		currentOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.addContentView(container, containerParam);
		dialog.setOnDismissListener(this);
		
		dialog.show();
	}
	
	void fireAdClosed() {
		// 5: interstitial closed
		Message msg = eventHandler.obtainMessage(5);
		eventHandler.sendMessage(msg);
	}
	
	@Override
	public void stop() {
		if(isStopped) return;
		isStopped = true;
		
		cancelRequest();
		if(currentAdView != null) {
			ControlUtil.unbindViewReferences(currentAdView.getView());
		}
		if(dialog != null) {
			// The field is nulled before dismiss, so the onDismiss callback sees null and does not
			// send a second closed event or re-enter stop.
			Dialog dia = dialog;
			dialog = null;
			dia.dismiss();
		}
		if(getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
		
		if(currentOrientation != -100) {
			try {
				activity.setRequestedOrientation(currentOrientation);
			} catch (Throwable e) {}
			
			currentOrientation = -1;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// The dialog is non-null only when dismissal did not come from stop, such as through the
		// close button; nulling it first makes the following stop skip its own dismiss.
		if(dialog != null) {
			dialog = null;
			
			fireAdClosed();
			stop();
		}
	}
	
	@SuppressLint("NewApi")
	Button createCloseButton(Context context, int bgColor) {
		int displayWidth = DisplayUtil.getDisplayWidth(context);
		int displayHeight = DisplayUtil.getDisplayHeight(context);
		
		// Dimensions are swapped to portrait order to match the forced portrait layout.
		if(displayHeight < displayWidth) {
			int tmp = displayHeight;
			displayHeight = displayWidth;
			displayWidth = tmp;
		}
		
		// Scales against a 720x1280 reference; e.g. a 1080x1920 display gives 1.5 on both axes, a
		// 100x100 px button and a 22 px margin.
		float xScale = (float)displayWidth / 720;
		float yScale = (float)displayHeight / 1280;
		
		CloseShape shape = new CloseShape(bgColor, xScale, yScale, true);
		ShapeDrawable sdp = new ShapeDrawable(shape);
		
		shape = new CloseShape(bgColor, xScale, yScale, false);
		ShapeDrawable sdn = new ShapeDrawable(shape);
		
		StateListDrawable state = new StateListDrawable();
		// The pressed state swaps fill and cross colors through the inverse shape.
		state.addState(new int[]{ android.R.attr.state_pressed }, sdp);
		state.addState(StateSet.WILD_CARD, sdn);
		
		Button button = new Button(context);
		if(Build.VERSION.SDK_INT > 15) {
			button.setBackground(state);
		}
		else {
			button.setBackgroundDrawable(state);
		}
		
		int btnSize = (int)(67 * yScale);
		int padding = (int)(CLOSE_BUTTON_PADDING * yScale);
		LayoutParams params = new LayoutParams((int)(67 * xScale), btnSize);
		params.setMargins(0, padding, (int)(xScale * CLOSE_BUTTON_PADDING), 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		button.setLayoutParams(params);
		
		return button;
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == ID_CLOSE) {
			if(dialog != null) {
				dialog.dismiss();
			}
		}
	}
	
	
	@Override
	protected String getAdShape() {
		return "interstitial";
	}
	
	
	/**
	 * Draws a rounded square with an X; the cross is black on a background brighter than 0.8 and
	 * white otherwise, and inverse swaps the two colors.
	 */
	class CloseShape extends Shape {
		
		int shapeColor;
		int crossColor;
		
		boolean inverse; 
		
		float xScale, yScale;
		
		RectF myRect = new RectF(0, 0, 0, 0);
		RectF lineRect = new RectF(0, 0, 0, 0);
		
		public CloseShape(int color, float xScale, float yScale, boolean inverse) {
			shapeColor = color;
			
			this.xScale = xScale;
			this.yScale = yScale;
			this.inverse = inverse;
			
			boolean bLight = (DisplayUtil.getColorBrightness(color) > 0.8);
			crossColor = bLight ? Color.BLACK : Color.WHITE;
		}
		
		@Override
		public void draw(Canvas canvas, Paint paint) {
			paint.setColor(inverse ? crossColor : shapeColor);
			
			myRect.left = CLOSE_BUTTON_PADDING * xScale;
			myRect.top = CLOSE_BUTTON_PADDING * yScale;
			// The square is inset by the scaled padding on every side, so its width is getWidth()
			// minus twice the left inset.
			myRect.right = myRect.left + getWidth() - (myRect.left * 2);
			myRect.bottom = myRect.top + getHeight() - (myRect.top * 2);
			
			float rx = xScale * 8, ry = yScale * 8;
			float crossWidth = xScale * 3;
			// Each end of a cross bar stops 7/37 of the square's width from the edge.
			float padding = (myRect.width() * 7) / 37;
			
			canvas.drawRoundRect(myRect, rx, ry, paint);
			
			lineRect.set(myRect.left + padding, myRect.top + myRect.height() / 2 - crossWidth, myRect.right - padding, myRect.top + myRect.height() / 2 + crossWidth);
			// The bar is drawn once at 45 degrees and again after turning back 90, giving the two
			// diagonals.
			canvas.rotate(45, getWidth() / 2, getHeight() / 2);
			paint.setColor(inverse ? shapeColor : crossColor);
			canvas.drawRoundRect(lineRect, crossWidth, crossWidth, paint);
			
			canvas.rotate(-90, getWidth() / 2, getHeight() / 2);
			paint.setColor(inverse ? shapeColor : crossColor);
			canvas.drawRoundRect(lineRect, crossWidth, crossWidth, paint);
		}
	}
}
