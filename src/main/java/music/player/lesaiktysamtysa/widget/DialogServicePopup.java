/*
 * Fills a title-less dialog with the service notice and recommendation texts read from default
 * preferences. The recommendation row is shown only when recommend_status is "Y". Its button opens
 * the store page for the saved package, first through the market scheme, then through the web
 * store page. Closing also finishes the host activity, which is kept separately from the dialog's
 * context so it can be finished and used to start activities.
 */
package music.player.lesaiktysamtysa.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import music.player.lesaiktysamtysa.R;
import music.player.lesaiktysamtysa.util.PreferenceUtil;

/**
 * Shown instead of the main screen while the service is not running: the service notice, and when
 * the status says so, a recommended app.
 */
public class DialogServicePopup extends Dialog {
    private final Activity activity;

    public DialogServicePopup(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_service_popup);

        // A missing notice key leaves the text blank.
        Context context = getContext();
        ((TextView) findViewById(R.id.tv_service)).setText(PreferenceUtil.getStringSharedData(context, "pref_tv_service", ""));

        TextView tv_recommend = findViewById(R.id.tv_recommend);
        View btn_recommend = findViewById(R.id.btn_recommend);
        // Only an exact "Y" shows the recommendation; a missing key reads as "N" and hides both
        // views.
        if (PreferenceUtil.getStringSharedData(context, "recommend_status", "N").equals("Y")) {
            tv_recommend.setText(PreferenceUtil.getStringSharedData(context, "pref_tv_recommend", ""));
            btn_recommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open_recommend();
                }
            });
        } else {
            tv_recommend.setVisibility(View.GONE);
            btn_recommend.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Dismissing first, then finishing the activity, avoids leaving the dialog on a
                // finished window.
                activity.finish();
            }
        });
    }

    private void open_recommend() {
        // Read when tapped, so the latest saved package is used.
        String package_name = PreferenceUtil.getStringSharedData(getContext(), "pref_pk_recommend_name", "");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + package_name)));
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the market scheme; the web store URL opens in a browser
            // instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
        }
    }
}
