// Host stand-in for the start command: Robolectric plays the device, StandInServer the status server.
// mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dstatus=FILE] [-Dstarts=N]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Paths;
import java.time.Duration;
import music.player.lesaiktysamtysa.IntroActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        HttpServer srv = StandIn.start(Paths.get(System.getProperty("status", "stubs/ad_status.xml")), StandIn.HOUSE_ADS);
        // Each start keeps the preferences of the one before, as a device does.
        for (int n = 1; n <= Integer.getInteger("starts", 1); n++) {
            Activity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
            StandIn.finishAsyncTasks();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            Intent i = shadowOf(a).getNextStartedActivity();
            Dialog d = ShadowDialog.getLatestDialog();
            if (i != null) {
                System.out.println("start " + n + ": " + i.getComponent().getClassName().replaceAll(".*\\.", ""));
            } else if (d != null && d.isShowing()) {
                System.out.println("start " + n + ": " + d.getClass().getSimpleName());
                print(d.getWindow().getDecorView());
            } else {
                System.out.println("start " + n + ": " + a.getClass().getSimpleName());
            }
        }
        srv.stop(0);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            print(((ViewGroup) v).getChildAt(k));
        }
    }
}
