/*
 * Tests the AdPack core views through their sendCommand calls, with Base supplying the activity,
 * the local server and listener methods that store event name plus code in ev. banner builds an
 * APAdView from a target, a 320×50 frame and a JSON config. inter builds an APAdInterstitial,
 * finishes its first page and shows it. The tests cover banner layout and click routing, the
 * interstitial close delay and popup buttons, failure codes, a pager that shares a loader, and
 * orientation left untouched when stop comes before display.
 */
package com.admixer.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.received;
import static standin.StandIn.waitFor;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import standin.StandIn;

public class ApTest extends Base {
    APAdView banner(String key) throws Exception {
        APAdView v = new APAdView(act);
        v.sendCommand(1, this, null);
        v.sendCommand(2, new Rect(0, 0, 320, 50), null);
        v.sendCommand(3, js("{app_code:'" + key + "',image_mode:1}"), null);
        return v;
    }

    @Test
    public void banner() throws Exception {
        APAdView v = banner("b1");
        // Before any ad is received, command 6 returns "-1"; after the click it returns a
        // non-negative number as a string.
        assertEquals("-1", v.sendCommand(6, null, null));
        waitFor(() -> v.adLoader.getWebViewCount() > 0);
        assertTrue(received("/adpack/request?ax_key=b1&platform=android&sdk=android&ad_shape=banner"));
        WebView w = v.adLoader.getWebView(0, false);
        finish(w);
        assertEquals(List.of("onReceivedAd0"), ev);
        assertSame(v, w.getParent());
        // The WebView is centred in the banner through RelativeLayout's CENTER_IN_PARENT rule.
        assertNotEquals(0, ((RelativeLayout.LayoutParams) w.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));
        String url = "http://ad-server.example/landing?ax_key=b1&page=1";
        // A navigation without a preceding touch is not intercepted. After an ACTION_UP touch, the
        // same URL is taken over, opened as an activity intent and reported as onClickedAd.
        assertFalse(w.getWebViewClient().shouldOverrideUrlLoading(w, url));
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(w, url));
        assertEquals(url, started().getDataString());
        assertEquals(List.of("onReceivedAd0", "onClickedAd0"), ev);
        // Command 5 returns a JSON description of the ad, whose ssp_adnet is adpacker.
        assertEquals("adpacker", ((JSONObject) v.sendCommand(5, null, null)).getString("ssp_adnet"));
        assertTrue(Long.parseLong((String) v.sendCommand(6, null, null)) >= 0);
        // Command 4 removes the banner's WebView, and a single event delivered after that adds
        // nothing to ev.
        v.sendCommand(4, null, null);
        assertEquals(0, v.getChildCount());
        v.handleSingleEvent(1, 2, 0, "late");
        assertEquals(2, ev.size());
    }

    APAdInterstitial inter(String key, String params) throws Exception {
        APAdInterstitial ad = new APAdInterstitial();
        ad.sendCommand(1, this, null);
        ad.sendCommand(2, act, js("{app_code:'" + key + "'," + params + "}"));
        // The interstitial loader creates two page WebViews; only the first is finished before
        // show.
        waitFor(() -> ad.adLoader.getWebViewCount() == 2);
        assertTrue(received("/adpack/request?ax_key=" + key + "&platform=android&sdk=android&ad_shape=interstitial"));
        finish(ad.adLoader.getWebView(0, false));
        assertEquals("onReceviedAd0", ev.get(0));
        assertEquals(true, ad.sendCommand(4, null, null));
        assertEquals("onDisplayedAd0", ev.get(1));
        return ad;
    }

    @Test
    public void interstitial() throws Exception {
        APAdInterstitial ad = inter("i1", "close_delay:3000,interstitial_ad_type:0");
        // The close button must hold a real bitmap image.
        ImageButton close = (ImageButton) inDialog(ImageButton.class, null);
        assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());
        WebView p2 = ad.adLoader.getWebView(1, false);
        assertNull(shadowOf(p2).getLastLoadDataWithBaseURL());
        // The Button with empty text moves to page 2, which loads its data only at this click.
        inDialog(Button.class, "").performClick();
        assertTrue(shadowOf(p2).getLastLoadDataWithBaseURL().data.contains("page=2"));
        assertEquals(View.INVISIBLE, close.getVisibility());
        // With close_delay 3000, the close button is still hidden at 2000 ms and visible after
        // another 1000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("onReceviedAd0", "onDisplayedAd0", "onClosedAd0"), ev);
        // Command 5 returns null for the interstitial, unlike the JSON the banner returns.
        assertNull(ad.sendCommand(5, null, null));
    }

    @Test
    public void popupButtons() throws Exception {
        for (String b : new String[] {"Left", "Right"}) {
            ev.clear();
            // interstitial_ad_type 1 with popup_option gives Left and Right buttons; each click
            // reports its own button event, then the ad closes.
            inter("i" + b, "interstitial_ad_type:1,popup_option:{use_right_button:true,left_button_text:'Left',right_button_text:'Right'}");
            inDialog(Button.class, b).performClick();
            idle();
            assertEquals(List.of("onReceviedAd0", "onDisplayedAd0", "on" + b + "ButtonClicked0", "onClosedAd0"), ev);
        }
    }

    @Test
    public void failures() throws Exception {
        // An empty app code fails with code 100.
        banner("");
        waitFor(() -> ev.size() > 0);
        assertEquals("onFailedToReceiveAd100", ev.get(0));
        APAdView v = banner("f");
        waitFor(() -> v.adLoader.getWebViewCount() > 0);
        WebView w = v.adLoader.getWebView(0, false);
        // A WebView load error is reported as failure code 2.
        w.getWebViewClient().onReceivedError(w, -2, "lost", "http://localhost/");
        assertEquals("onFailedToReceiveAd2", ev.get(1));
        // A banner that never gets its frame rect through command 2 fails with code 1.
        APAdView noRect = new APAdView(act);
        noRect.sendCommand(1, this, null);
        noRect.sendCommand(3, js("{app_code:'n',image_mode:1}"), null);
        waitFor(() -> ev.size() > 2);
        assertEquals("onFailedToReceiveAd1", ev.get(2));
        // Binding port 0 and then closing the socket yields a port with no listener, so the
        // proxied request fails, also with code 1.
        ServerSocket s = new ServerSocket(0);
        s.close();
        StandIn.proxyTo(s.getLocalPort());
        banner("d");
        waitFor(() -> ev.size() > 3);
        assertEquals("onFailedToReceiveAd1", ev.get(3));
    }

    @Test
    public void bandPager() throws Exception {
        APAdView v = banner("p");
        waitFor(() -> v.adLoader.getWebViewCount() > 0);
        // A pager given the banner's loader returns that loader's first WebView as page 0.
        APAdPager p = new APAdPager(act, new Rect(0, 0, 320, 50));
        p.setAdLoader(v.adLoader);
        assertSame(v.adLoader.getWebView(0, false), p.findPageView(0));
    }

    @Test
    public void stopBeforeDisplayKeepsOrientation() throws Exception {
        int land = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        act.setRequestedOrientation(land);
        APAdInterstitial i = new APAdInterstitial();
        // No listener is set and no page finishes, so stop (command 3) comes before any display;
        // the landscape request set above must survive it.
        i.sendCommand(2, act, js("{app_code:'o'}"));
        i.sendCommand(3, null, null);
        assertEquals(land, act.getRequestedOrientation());
        APAdHalf half = new APAdHalf();
        half.sendCommand(2, act, js("{app_code:'o'}"));
        half.sendCommand(3, null, null);
        assertEquals(land, act.getRequestedOrientation());
        InterstitialAdView house = new InterstitialAdView(act);
        house.setAdConfig(js("{app_code:'o',name:'house'}"));
        house.loadInterstitialAd(act, h);
        // The house interstitial's stop must also leave the landscape request in place.
        house.stop();
        assertEquals(land, act.getRequestedOrientation());
    }
}
