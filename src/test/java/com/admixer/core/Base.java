/*
 * Gives each core test a fresh Robolectric activity and a local HTTP server serving status and
 * house-ad data, and afterwards stops any user dialog and the server. The handle* methods are
 * listener callbacks that append an event name plus code, or an id and payload, to ev, while the
 * Handler h appends message what values. The helpers idle the main looper, parse JSON, fire
 * onPageFinished, fetch the last started intent and find views in the latest dialog.
 */
package com.admixer.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.StandIn;

/** Activity, stand-in server and the listener for the core tests: events go to ev. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    HttpServer srv;
    Activity act;
    final List<Object> ev = new ArrayList<>();
    /**
     * Messages sent to h store only their what code, so house-ad tests compare lists of integers;
     * they reach ev only when the main looper runs.
     */
    final Handler h = new Handler(getMainLooper(), m -> ev.add(m.what));

    @Before
    public void up() throws Exception {
        srv = StandIn.start(StandIn.STATUS, houseAds());
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A subclass can override this to serve its own house-ad properties file.
     */
    Path houseAds() throws Exception {
        return StandIn.HOUSE_ADS;
    }

    @After
    public void down() {
        // UserDialog is driven through static calls, so it is stopped here before the next test
        // starts its own.
        UserDialog.stopUserDialog();
        srv.stop(0);
    }

    public void handleAdPackBannerEvent(Object s, String m, Integer c, Object o) {
        ev.add(m + c);
    }

    public void handleAdPackInterstitialEvent(Object s, String m, Integer c, Object o) {
        ev.add(m + c);
    }

    public void handleDialogEvent(Integer i, Object o) {
        ev.add(i + ":" + o);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static JSONObject js(String s) throws Exception {
        return new JSONObject(s);
    }

    /**
     * Simulates the end of the page load, then runs the main looper so that callbacks posted from
     * onPageFinished are delivered before the assertions.
     */
    static void finish(WebView w) {
        w.getWebViewClient().onPageFinished(w, "http://localhost/");
        idle();
    }

    /**
     * Takes the next activity intent the application started, or null if none is queued.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The view of class c (with that text, unless null) in the latest dialog, which must be showing. */
    static View inDialog(Class<? extends View> c, String text) {
        // Returns the first match in depth-first order, or null. The text check casts to TextView,
        // so c must be a TextView type whenever text is given.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        for (View x : Pages.views(d.getWindow().getDecorView(), c))
            if (text == null || text.equals(((TextView) x).getText().toString()))
                return x;
        return null;
    }
}
