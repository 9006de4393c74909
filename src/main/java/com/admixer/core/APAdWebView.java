/*
 * Web view that shows an ad and remembers whether the user tapped it recently. After
 * initOnTouchListener is called, each finger lift marks the view as clicked and, if no timer is
 * pending, starts a 2000 ms DelayedCommand. When that command completes, onCommandCompleted clears
 * the mark, so wasClicked reports true only within that window. stopLoading cancels any pending
 * timer and drops the touch listener, so initOnTouchListener must be called again to track taps
 * after a stop.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.admixer.Command;
import com.admixer.DelayedCommand;

/**
 * 광고 출력 웹뷰
 */
public class APAdWebView extends WebView implements Command.OnCommandCompletedListener {
    static final int DELAY_EXPIRE_CLICK = 2000; //2초 딜레이
    static final int CID_EXPIRE_CLICK = 1;
    private boolean isClicked = false;

    /**
     * Pending timer that clears the click mark; null means none is running, which is how onTouch
     * avoids starting a second one.
     */
    DelayedCommand expireClickCommand;

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public APAdWebView(Context context) {
        super(context);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setInitialScale(1);

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);

        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setAppCacheEnabled(false);


        int nAPILevel = Build.VERSION.SDK_INT;
        // Covers API 17 and later, where setMediaPlaybackRequiresUserGesture exists; passing false
        // lets ad media start without a tap.
        if (nAPILevel > 16) {
            // 17 이상
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @Override
    public void stopLoading() {
        super.stopLoading();

        // 이벤트 취소
        if (expireClickCommand != null) {
            expireClickCommand.cancel();
            expireClickCommand = null;
        }
        setOnTouchListener(null);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initOnTouchListener() {
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setUserClick();
                    // Later taps inside the window set the mark again but do not restart the
                    // timer, so the window is measured from the first tap.
                    if (expireClickCommand == null) {
                        // 클릭 이벤트 딜레이 생성 
                        expireClickCommand = new DelayedCommand(DELAY_EXPIRE_CLICK);
                        expireClickCommand.setTag(CID_EXPIRE_CLICK);
                        expireClickCommand.setOnCommandResult(APAdWebView.this);
                        expireClickCommand.execute();
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView still handles the
                // tap, for example by following a link.
                return false;
            }
        });
    }

    private void setUserClick() {
        isClicked = true;
    }

    public void resetUserClick() {
        isClicked = false;
    }
    
    public boolean wasClicked() {
        return isClicked;
    }

    @Override
    public void onCommandCompleted(Command command) {
        if (command.getTag() == CID_EXPIRE_CLICK) {
            // 딜레이 시간 경과후 클릭여부 클리어 시킴
        	resetUserClick();
            expireClickCommand = null;
        }
    }
}
