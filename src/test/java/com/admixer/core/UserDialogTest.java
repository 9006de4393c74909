/*
 * Tests UserDialog's server-configured dialogs. dlg builds one dialog JSON with defaults plus
 * extra fields, config pushes a dialog list with a last_app_version, and events arrive through
 * Base.handleDialogEvent as "code:page". dialogs checks that start dialogs with priorities 1 to 3
 * appear one after another, each acting on its own type, and that page dialogs follow
 * checkIssuePage. badConfigs checks that bad input is ignored, and limits checks version bounds,
 * show counts, the not-today checkbox and a landscape activity.
 */
package com.admixer.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UserDialogTest extends Base {
    /**
     * Sets every field a dialog needs, with empty version bounds and count; more is appended after
     * the defaults, so it can restate keys such as issue_point, priority or dialog_type.
     */
    static String dlg(String id, String more) {
        return "{dialog_id:'" + id + "',issue_point:'page',issue_page:'" + id + "',start_app_version:'',end_app_version:'',"
                + "count:'',priority:0,title:'" + id + "',content:'c',content_format:'text',dialog_type:'notice',major_color:'336699'" + more + "}";
    }

    void config(int last, String... d) throws Exception {
        UserDialog.pushServerConfigData(js("{last_app_version:" + last + ",dialogs:[" + String.join(",", d) + "]}"));
    }

    /**
     * Looks up the title, clicks the button with the given text, then idles so the next dialog and
     * its events are delivered.
     */
    void click(String title, String button) {
        inDialog(TextView.class, title);
        inDialog(Button.class, button).performClick();
        idle();
    }

    @Test
    public void dialogs() throws Exception {
        UserDialog.startUserDialog(act, "k", this);
        String start = ",issue_point:'start',priority:";
        config(2, dlg("s4", start + 4), dlg("s3", start + "3,dialog_type:'web_landing',dialog_landing:'http://x.example/w'"),
                dlg("s2", start + "2,dialog_type:'review',content_format:'html'"), dlg("s1", start + 1), dlg("p", ",dialog_type:'update'"));
        // The first start dialog is a plain notice and has no ID_ACTION view.
        assertNull(ShadowDialog.getLatestDialog().findViewById(UserDialog.ID_ACTION));
        click("s1", "OK");
        // s2 uses content_format html, so its content is rendered in a WebView.
        assertTrue(shadowOf((WebView) inDialog(WebView.class, null)).getLastLoadDataWithBaseURL().data.contains(">c</div>"));
        click("s2", "Close");
        click("s3", "Open");
        assertEquals("http://x.example/w", started().getDataString());
        // Page dialogs appear only through checkIssuePage with their page name; after
        // stopUserDialog the last call adds no events.
        UserDialog.checkIssuePage(act, "p");
        click("p", "Update");
        assertEquals("market://details?id=" + act.getPackageName(), started().getDataString());
        UserDialog.checkIssuePage(act, "p");
        UserDialog.stopUserDialog();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        UserDialog.checkIssuePage(act, "p");
        assertEquals(List.of("1:null", "2:start", "3:start", "4:start", "5:start", "2:start", "3:start", "4:start", "5:start",
                "2:start", "3:start", "5:start", "2:p", "3:p", "5:p", "2:p", "3:p"), ev);
    }

    @Test
    public void badConfigs() throws Exception {
        UserDialog.startUserDialog(act, "k", this);
        // A null config and one without dialogs produce no event and no dialog for page p, while a
        // valid config afterwards does.
        UserDialog.pushServerConfigData(null);
        UserDialog.pushServerConfigData(js("{last_app_version:0}"));
        UserDialog.checkIssuePage(act, "p");
        assertEquals(List.of(), ev);
        config(0, dlg("p", ""));
        assertTrue(shows(act, "p", false));
    }

    /**
     * Returns whether checkIssuePage raised any event. If it did, it optionally ticks the dialog's
     * checkbox and then dismisses the dialog with OK.
     */
    boolean shows(Activity a, String page, boolean notToday) {
        int n = ev.size();
        UserDialog.checkIssuePage(a, page);
        if (ev.size() == n)
            return false;
        if (notToday)
            inDialog(CheckBox.class, null).performClick();
        click(page, "OK");
        return true;
    }

    @Test
    public void limits() throws Exception {
        UserDialog.startUserDialog(act, "k", this);
        config(0);
        // Even an empty dialog list reports events 1 and 6.
        assertEquals(List.of("1:null", "6:null"), ev);
        config(1, dlg("lo", ",start_app_version:2"), dlg("in", ",start_app_version:1,end_app_version:1"), dlg("up", ",dialog_type:'update'"),
                dlg("cnt", ",count:2"), dlg("day", ""));
        // lo starts at version 2 and up is an update dialog; neither is shown under
        // last_app_version 1, while dialogs shows its update under 2.
        assertFalse(shows(act, "lo", false));
        assertFalse(shows(act, "up", false));
        // count 2 allows exactly two showings of cnt; the third check shows nothing.
        assertTrue(shows(act, "cnt", false));
        assertTrue(shows(act, "cnt", false));
        assertFalse(shows(act, "cnt", false));
        // Ticking the checkbox on day stops it from showing at the next check.
        assertTrue(shows(act, "day", true));
        assertFalse(shows(act, "day", false));
        assertTrue(shows(act, "in", false));
        // The in dialog, shown above, is not shown to a new activity created with the landscape
        // qualifier.
        RuntimeEnvironment.setQualifiers("+land");
        assertFalse(shows(Robolectric.buildActivity(Activity.class).setup().get(), "in", false));
    }
}
