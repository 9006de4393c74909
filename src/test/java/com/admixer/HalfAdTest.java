/*
 * Drives HalfAd end to end against a local HTTP server, with the test itself as the HalfAdListener
 * so each callback is stored as a string in ev. Each test builds an ad with make, then calls load,
 * start, show, close or stop. It waits with StandIn.waitFor until the adpack adapter's half-ad
 * page can be finished through Pages.finish. The load timeout is reached by idling Robolectric's
 * main looper, not by waiting in real time.
 */
package com.admixer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import com.admixer.core.Pages;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HalfAdTest implements HalfAdListener {
    HttpServer s;
    Activity a;
    HalfAd ad;
    List<String> ev = new ArrayList<>();

    @Before
    public void up() throws Exception {
        s = StandIn.start();
        StandInServer.requests().clear();
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void down() {
        s.stop(0);
    }

    /**
     * Clears the event log and builds a fresh HalfAd for key with this listener attached. popup
     * selects the button-style popup; the right button and the disabled back key are set on every
     * ad, and the popup test expects a non-cancelable dialog.
     */
    void make(String key, boolean popup) {
        ev.clear();
        ad = new HalfAd(a);
        ad.setAdInfo(new AdInfo(key), a);
        ad.setHalfAdListener(this);
        ad.setAdapterOption("adpack", "popup", popup);
        ad.setAdapterOption("adpack", "use_right_button", true);
        ad.setAdapterOption("adpack", "disable_backKey", true);
    }

    /**
     * Reaches the APAdHalf through ad.adView.loadingAdapter and fires its first page's
     * onPageFinished. It returns false until that page WebView exists, so it works as a waitFor
     * condition.
     */
    boolean finish() {
        return Pages.finish(((AdPackAdapter) ad.adView.loadingAdapter).adHalf);
    }

    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Callbacks from the HalfAd under test are stored bare; any other instance gets a " from ..."
     * suffix, so a stray callback makes the list comparison fail.
     */
    void on(String e, HalfAd h) {
        ev.add(h == ad ? e : e + " from " + h);
    }

    public void onHalfAdReceived(String n, HalfAd h) { on("received " + n, h); }
    public void onHalfAdFailedToReceive(int c, String m, HalfAd h) { on("failed " + c + " " + m, h); }
    public void onHalfAdClosed(HalfAd h) { on("closed", h); }
    public void onHalfAdShown(String n, HalfAd h) { on("shown " + n, h); }
    public void onLeftClicked(String n, HalfAd h) { on("left " + n, h); }
    public void onRightClicked(String n, HalfAd h) { on("right " + n, h); }

    @Test
    public void loadShowPopupButtons() {
        // Each entry holds a button label and the listener suffix that clicking it should produce,
        // so one loop covers both popup buttons.
        for (String b : new String[] {"광고종료 left", "앱종료 right"}) {
            make("k", true);
            ad.loadHalfAd();
            StandIn.waitFor(this::finish);
            assertEquals(List.of("received adpack"), ev);
            assertTrue(ad.showHalfAd());
            // The impression log must carry the key, the adapter name and the half shape once the
            // ad is shown.
            StandIn.waitFor(() -> StandIn.received("/log/impression?ax_key=k&adapter=adpack&ad_shape=half"));
            Dialog d = ShadowDialog.getLatestDialog();
            assertFalse(shadowOf(d).isCancelable());
            for (Button x : Pages.views(d.getWindow().getDecorView(), Button.class))
                if (b.startsWith(x.getText() + " ")) x.performClick();
            assertFalse(d.isShowing());
            ad.closeHalfAd();
            // Closing after the button click still leaves exactly one "closed", at the end of the
            // list.
            assertEquals(List.of("received adpack", "shown adpack", b.split(" ")[1] + " adpack", "closed"), ev);
        }
    }

    @Test
    public void startShowsThenClose() {
        make("k", false);
        for (int round = 0; round < 2; round++) {
            // A close ends the session and drops the listener; the same HalfAd is started again.
            ev.clear();
            StandInServer.requests().clear();
            ad.setHalfAdListener(this);
            ad.startHalfAd();
            StandIn.waitFor(this::finish);
            assertEquals(List.of("received adpack", "shown adpack"), ev);
            // Requests were cleared at the top of the round, so this impression belongs to the
            // current show.
            StandIn.waitFor(() -> StandIn.received("/log/impression?"));
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            ad.closeHalfAd();
            // A second close must do nothing; the expected list below holds a single "closed".
            ad.closeHalfAd();
            assertFalse(d.isShowing());
            assertEquals(List.of("received adpack", "shown adpack", "closed"), ev);
        }
    }

    @Test
    public void serverErrorAndTimeout() {
        // An empty key is rejected with code 100, and the message is passed through to the failure
        // callback.
        make("", false);
        ad.loadHalfAd();
        StandIn.waitFor(() -> !ev.isEmpty());
        assertEquals(List.of("failed 100 ax_key is required"), ev);
        make("k", false);
        ad.loadHalfAd();
        // Waits only until the page WebView exists and never finishes it, so this load can end
        // only by timeout.
        StandIn.waitFor(() -> Pages.page(((AdPackAdapter) ad.adView.loadingAdapter).adHalf, 0) != null);
        // The timeout lies between 9900 and 10000 ms of looper time: nothing has fired at 9900,
        // and the extra 100 ms brings failure code -2.
        idle(9900);
        assertTrue(ev.isEmpty());
        idle(100);
        assertEquals(List.of("failed -2 Load timeout"), ev);
    }

    @Test
    public void stopEndsLoadAndShow() {
        make("k", false);
        ad.loadHalfAd();
        // Stopping right after load also cancels the pending timeout, so a full 10000 ms of idling
        // produces no event.
        ad.stopHalfAd();
        idle(10000);
        assertTrue(ev.isEmpty());
        make("k", false);
        ad.startHalfAd();
        StandIn.waitFor(this::finish);
        // Stopping a shown ad dismisses its dialog, but no "closed" event is sent.
        ad.stopHalfAd();
        idle(10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("received adpack", "shown adpack"), ev);
    }
}
