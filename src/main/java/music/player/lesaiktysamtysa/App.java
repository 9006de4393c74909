/*
 * Application that keeps a static handle to itself and owns at most one modal progress dialog at a
 * time.
 */
package music.player.lesaiktysamtysa;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

public class App extends Application {
    private static App app;
    private ProgressDialog progressDialog;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, so getApp() returns null before the application is created.
        app = this;
    }

    public void progressON(Activity activity, String message) {
        // A finishing activity can no longer host a dialog window, so the call does nothing then.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Any earlier dialog is closed first, so only one is ever shown.
        progressOFF();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void progressOFF() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The reference is dropped even if the dialog was not showing.
        progressDialog = null;
    }
}
