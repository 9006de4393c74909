/*
 * Tests house ads through the core views. houseAds extends the base properties with an html/RTB
 * entry h, rich entries m and w built from one template, and a video entry v. Each test builds a
 * view from a JSON config naming house, starts it with Base's handler and waits for loadingAdView.
 * Events reach ev as handler what codes, so lists such as [1] or [3, 7, 5] pin down the order of
 * notifications. The tests cover banner HTML and clicks, load-only display, RTB and rich views,
 * the interstitial's orientation swap and restore, and failures.
 */
package com.admixer.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.received;
import static standin.StandIn.waitFor;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.admixer.DisplayUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import standin.StandIn;

public class HouseTest extends Base {
    @Override
    Path houseAds() throws Exception {
        Path p = Files.createTempFile("house", ".properties");
        // %1$s is the entry key, so for m the template gives m.ad_shape=2, m.ad_cd=Rm, m.ad_url
        // and m.landing_url=, whose value is appended right after the formatted text.
        String rich = ".ad_shape=2\n%1$s.ad_cd=R%1$s\n%1$s.ad_url=http://ad-server.example/rich\n%1$s.landing_url=";
        Files.writeString(p, Files.readString(StandIn.HOUSE_ADS)
                + "h.ad_shape=1\nh.ad_cd=H2\nh.code_type=html\nh.html=<b>rtb</b>\nh.rtb_adnetwork=Cauly\n"
                + String.format("m" + rich + "com.example.game\nm.landing_type=market\n", "m")
                + String.format("w" + rich + "http://ad-server.example/w\n", "w")
                + "v.ad_shape=1\nv.ad_cd=H5\nv.code_type=video\n");
        return p;
    }

    AdView ad(String key, String extra) throws Exception {
        AdView v = new AdView(act);
        v.setAdConfig(js("{app_code:'" + key + "',name:'house'" + extra + "}"));
        v.start(h);
        return v;
    }

    /**
     * Waits until the view has created its child ad view, then returns it for inspection.
     */
    static AdItemView item(BaseAdView v) {
        waitFor(() -> v.loadingAdView != null);
        return v.loadingAdView;
    }

    @Test
    public void general() throws Exception {
        AdView v = ad("gen", "");
        BannerAdView b = (BannerAdView) item(v);
        assertTrue(received("/house/impress?ax_key=gen&response_type=json"));
        String url = "http://ad-server.example/landing?ad_cd=H0001";
        assertTrue(shadowOf(b).getLastLoadDataWithBaseURL().data.contains(
                "href=\"" + url + "\" target=\"_blank\"><img src=\"http://ad-server.example/creative/house_banner.png"));
        finish(b);
        assertEquals(List.of(1), ev);
        assertSame(v, b.getParent());
        // The banner's own link is taken over: the landing URL opens as an activity, and a click
        // log carrying ad_cd H0001 reaches the server.
        assertTrue(b.getWebViewClient().shouldOverrideUrlLoading(b, url));
        assertEquals(url, started().getDataString());
        waitFor(() -> received("/house/click?ax_key=gen&ad_cd=H0001"));
        AdView v2 = ad("g", "");
        WebView b2 = (WebView) item(v2);
        WebViewClient c = b2.getWebViewClient();
        // Stopped before its page finishes, so the late onPageFinished must neither add an event
        // nor attach the WebView.
        v2.stop();
        c.onPageFinished(b2, "");
        idle();
        assertEquals(List.of(1), ev);
        assertNull(b2.getParent());
    }

    @Test
    public void loadOnly() throws Exception {
        AdView v = ad("g", ",load_only:true");
        BannerAdView b = (BannerAdView) item(v);
        // With load_only the view is not attached when it loads; displayAd returns false until the
        // page has finished and then attaches it.
        assertFalse(v.displayAd());
        finish(b);
        assertEquals(List.of(1), ev);
        assertNull(b.getParent());
        assertTrue(v.displayAd());
        assertSame(v, b.getParent());
    }

    @Test
    public void htmlAndRich() throws Exception {
        AdView v = ad("h", "");
        RTBAdView r = (RTBAdView) item(v);
        assertEquals("<b>rtb</b>", shadowOf(r).getLastLoadDataWithBaseURL().data);
        finish(r);
        assertEquals(List.of(1), ev);
        assertSame(v, r.getParent());
        // The RTB view's height is fixed at 48 dp converted to pixels.
        assertEquals(DisplayUtil.PixelFromDP(act, 48), r.getLayoutParams().height);
        // m lands in the store through a market URL built from its landing_url, while w opens its
        // web landing URL directly; in both cases the tap adds event 6 after load event 1.
        for (String[] k : new String[][] {{"m", "market://details?id=com.example.game"}, {"w", "http://ad-server.example/w"}}) {
            ev.clear();
            RichAdView x = (RichAdView) item(ad(k[0], ""));
            assertEquals("http://ad-server.example/rich", shadowOf(x).getLastLoadedUrl());
            finish(x);
            assertTrue(x.getWebViewClient().shouldOverrideUrlLoading(x, "http://ad-server.example/tap"));
            waitFor(() -> received("/house/click?ax_key=" + k[0] + "&ad_cd=R" + k[0]));
            assertEquals(k[1], started().getDataString());
            assertEquals(List.of(1, 6), ev);
        }
    }

    @Test
    public void interstitial() throws Exception {
        // The activity starts in landscape; once the page finishes it is switched to portrait with
        // events 3 then 7, and closing restores landscape and adds 5.
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        InterstitialAdView v = new InterstitialAdView(act);
        v.setAdConfig(js("{app_code:'g',name:'house'}"));
        v.loadInterstitialAd(act, h);
        finish((WebView) item(v));
        assertEquals(List.of(3, 7), ev);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(InterstitialAdView.ID_CLOSE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals(List.of(3, 7, 5), ev);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
    }

    @Test
    public void failures() throws Exception {
        ad("", "");
        waitFor(() -> ev.size() > 0);
        AdView v = ad("v", "");
        // The video entry sets ad_cd but never creates a loading view, and is counted among the
        // failures below.
        waitFor(() -> "H5".equals(v.ad_cd));
        assertNull(v.loadingAdView);
        WebView r = (WebView) item(ad("h", ""));
        r.getWebViewClient().onReceivedError(r, -2, "lost", "http://localhost/");
        idle();
        // The empty key, the video entry and the WebView error each post what code 2.
        assertEquals(List.of(2, 2, 2), ev);
    }
}
