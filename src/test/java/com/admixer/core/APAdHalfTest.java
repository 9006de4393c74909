/*
 * Exercises APAdHalf through its numbered sendCommand calls: 1 with this test as the event target,
 * 2 with the activity and JSON config, and 4 to show. The test finishes page 1, moves to page 2
 * with the dialog's button, and checks that the close button appears only after close_delay of
 * looper time. It expects exactly the received, displayed and closed events, in that order.
 */
package com.admixer.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class APAdHalfTest {
    HttpServer s;
    List<String> ev = new ArrayList<>();

    /**
     * Only the event name e is stored; the other arguments are ignored.
     */
    public void handleAdPackHalfAdEvent(Object o, String e, Integer c, Object p) {
        ev.add(e);
    }

    @Before
    public void up() throws Exception {
        s = StandIn.start();
    }

    @After
    public void down() {
        s.stop(0);
    }

    @Test
    public void basicNextCloseDelay() throws Exception {
        APAdHalf h = new APAdHalf();
        h.sendCommand(1, this, null);
        h.sendCommand(2, Robolectric.buildActivity(Activity.class).setup().get(), new JSONObject("{app_code:k,close_delay:3000}"));
        // Show returns false while the first page has not finished loading, and true once
        // Pages.finish has fired it.
        assertEquals(false, h.sendCommand(4, null, null));
        StandIn.waitFor(() -> Pages.finish(h));
        assertEquals(true, h.sendCommand(4, null, null));
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        ImageButton close = Pages.views(root, ImageButton.class).get(0);
        WebView p2 = Pages.page(h, 1);
        assertNull(shadowOf(p2).getLastLoadDataWithBaseURL());
        Pages.views(root, Button.class).get(0).performClick();
        // Page 2's data is loaded only on the button click and carries page=2; page 2 then
        // replaces page 1 on screen.
        assertTrue(shadowOf(p2).getLastLoadDataWithBaseURL().data.contains("page=2"));
        assertEquals(View.VISIBLE, p2.getVisibility());
        assertEquals(View.INVISIBLE, Pages.page(h, 0).getVisibility());
        // With close_delay 3000, the close button is still hidden at 2900 ms and becomes visible
        // after 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // A second click on the already closed dialog must not add another onClosedAd.
        close.performClick();
        assertFalse(d.isShowing());
        // The names are compared exactly as the code emits them, including the spelling
        // onReceviedAd.
        assertEquals(List.of("onReceviedAd", "onDisplayedAd", "onClosedAd"), ev);
    }
}
