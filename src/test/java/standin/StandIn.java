package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test side of the stand-in server: starts it, points the JVM's proxy at it, waits on the main looper. */
public final class StandIn {
    public static final Path STATUS = Paths.get("stubs/ad_status.xml");
    public static final Path HOUSE_ADS = Paths.get("stubs/house_ads.properties");

    private StandIn() {
    }

    public static HttpServer start(Path statusFile, Path houseAds) throws IOException {
        HttpServer server = StandInServer.start(0, statusFile, houseAds);
        proxyTo(server.getAddress().getPort());
        return server;
    }

    public static HttpServer start() throws IOException {
        return start(STATUS, HOUSE_ADS);
    }

    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper until the condition holds (background requests take real time). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every AsyncTask started so far has done its background part, then runs what it posted. */
    public static void finishAsyncTasks() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once the stand-in has received a request whose path and query start with the prefix. */
    public static boolean received(String prefix) {
        synchronized (StandInServer.requests()) {
            return StandInServer.requests().stream().anyMatch(r -> r.startsWith(prefix));
        }
    }
}
