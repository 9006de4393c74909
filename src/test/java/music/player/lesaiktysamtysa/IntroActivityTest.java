package music.player.lesaiktysamtysa;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import java.nio.file.*;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import music.player.lesaiktysamtysa.widget.DialogServicePopup;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    static final Path CLOSED = Paths.get("stubs/ad_status_closed.xml");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer srv;
    IntroActivity a;

    @After public void stop() { if (srv != null) srv.stop(0); }

    static String pref(String k) { return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(k, null); }

    void launch(Path status) throws Exception {
        srv = StandIn.start(status, StandIn.HOUSE_ADS);
        a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        StandIn.finishAsyncTasks();
    }

    Path edited(Path from, String field, String value) throws Exception {
        Path p = tmp.newFile().toPath();
        Files.write(p, new String(Files.readAllBytes(from), ISO_8859_1).replaceAll("<" + field + ">[^<]*", "<" + field + ">" + value).getBytes(ISO_8859_1));
        return p;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    Intent next() { return shadowOf(a).getNextStartedActivity(); }

    @Test public void introScreenAndLoading() throws Exception {
        launch(StandIn.STATUS);
        assertSame(a.findViewById(R.id.bg_intro), IntroActivity.bg_intro);
        assertNotNull(a.findViewById(R.id.giv).getBackground());
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.pr_loading), shadowOf(d).getMessage().toString());
    }

    @Test public void fetchStoresEveryField() throws Exception {
        launch(StandIn.STATUS);
        String xml = new String(Files.readAllBytes(StandIn.STATUS), "EUC-KR");
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
        int n = 0;
        for (; m.find(); n++) {
            String k = m.group(1);
            assertEquals(k, m.group(2), pref(k.matches("tv_.*|pk_.*|onestore_status") ? "pref_" + k : k));
        }
        assertEquals(35, n);
        assertTrue(pref("pref_tv_recommend").startsWith("\ucd94\ucc9c"));
    }

    @Test public void newerVersionAsksForUpdate() throws Exception {
        launch(edited(StandIn.STATUS, "version", "2"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.alert_update_01), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(R.string.alert_update_02), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=music.player.lesaiktysamtysa", next().getDataString());
        assertFalse(a.isFinishing());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(3000);
        assertTrue(a.isFinishing());
        assertNull(next());
    }

    @Test public void opensMainAfterDelay() throws Exception {
        launch(StandIn.STATUS);
        idle(2400);
        assertNull(next());
        assertFalse(a.isFinishing());
        idle(100);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    Dialog popup(Path status) throws Exception {
        launch(status);
        idle(2500);
        assertNull(next());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof DialogServicePopup && d.isShowing());
        return d;
    }

    String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    @Test public void closedServiceShowsPopup() throws Exception {
        Dialog d = popup(CLOSED);
        assertEquals(pref("pref_tv_service"), text(d, R.id.tv_service));
        assertEquals(pref("pref_tv_recommend"), text(d, R.id.tv_recommend));
        d.findViewById(R.id.btn_recommend).performClick();
        assertEquals("market://details?id=com.example.recommended", next().getDataString());
        d.findViewById(R.id.btn_close).performClick();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test public void popupWithoutRecommend() throws Exception {
        Dialog d = popup(edited(CLOSED, "recommend_status", "N"));
        assertEquals(View.GONE, d.findViewById(R.id.tv_recommend).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btn_recommend).getVisibility());
    }

    @Test public void backCancelsMain() throws Exception {
        launch(StandIn.STATUS);
        idle(1000);
        a.onBackPressed();
        idle(3000);
        assertNull(next());
        assertTrue(a.isFinishing());
    }

    @Test public void backDuringFetchOpensNothing() throws Exception {
        try (ServerSocket held = new ServerSocket(0)) {
            StandIn.proxyTo(held.getLocalPort());
            ActivityController<IntroActivity> c = Robolectric.buildActivity(IntroActivity.class).setup();
            a = c.get();
            a.onBackPressed();
            c.pause().stop().destroy();
        }
        StandIn.finishAsyncTasks();
        idle(3000);
        assertNull(next());
    }
}
