/*
 * Shows a randomly chosen animated background while a background task downloads a remote XML
 * status feed and copies each recognised element into shared preferences through PreferenceUtil.
 * When the task finishes, version_check compares the stored "version" value with the installed
 * version code. If the remote value is higher, it shows a dialog that cannot be cancelled and
 * offers a store page or exit. Otherwise a runnable, delayed by 2.5 seconds, either opens
 * MainActivity or shows a service popup, depending on "service_status". The alert_view flag is
 * true from onCreate until onDestroy, and task callbacks check it before touching the UI. The App
 * progress indicator is turned on before the fetch and turned off on each of the two paths.
 */
package music.player.lesaiktysamtysa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import music.player.lesaiktysamtysa.util.PreferenceUtil;
import music.player.lesaiktysamtysa.widget.DialogServicePopup;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.droidsonroids.gif.GifImageView;

public class IntroActivity extends AppCompatActivity {
    /**
     * Set true in onCreate before the task starts and false in onDestroy. onPreExecute,
     * onPostExecute and service_popup check it so that no progress, dialog or version check starts
     * after the activity is destroyed.
     */
    private boolean alert_view = false;
    /**
     * Static handle to this activity. The update dialog's click handler uses it to read
     * "pref_onestore_status" and start the store intent, and service_popup passes it to
     * DialogServicePopup.
     */
    public static AppCompatActivity activity;
    Context context;
    /**
     * Holds a value from 0 to 10 picked by random_main, which bg_intro_gif reads to choose the
     * background.
     */
    int random_number;
    public static LinearLayout bg_intro;
    /**
     * Stays 0 if the package lookup in version_check fails, and the "> 0" test there then skips
     * the update dialog.
     */
    int versionCode;
    public static int background_type;
    /**
     * Created only in the non-update branch of version_check, so it is null when the update dialog
     * is shown; hence the null checks before removeCallbacks.
     */
    public Handler handler;

    private Adstatus_Async adstatus_async = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);

        // Must run before bg_intro_gif, which reads random_number to pick the drawable.
        random_main();

        bg_intro_gif();

        activity = IntroActivity.this;

        bg_intro = findViewById(R.id.bg_intro);

        // context is assigned before the task starts because onPreExecute calls context.getString
        // and doInBackground passes context to PreferenceUtil.
        context = IntroActivity.this;

        // Set before execute() because onPreExecute runs synchronously on the UI thread inside
        // that call and checks this flag.
        alert_view = true;

        // Task callbacks run in the order onPreExecute, doInBackground on a worker thread, then
        // onPostExecute back on the UI thread.
        adstatus_async = new Adstatus_Async();
        adstatus_async.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a pending navigation runnable so MainActivity is not launched after this activity
        // has been destroyed.
        if(handler!=null) {
            handler.removeCallbacks(runnable);
        }

        // The running task is not cancelled; clearing the flag only stops onPostExecute from
        // calling version_check.
        alert_view = false;
    }

    /**
     * Inner, non-static task, so it reads the activity's context and alert_view and calls
     * version_check directly. Each String field keeps the last text read for the element of the
     * same name, but only ad_status is returned.
     */
    public class Adstatus_Async extends AsyncTask<String, Integer, String> {

        HttpURLConnection localHttpURLConnection;

        String ad_status;
        String download_status;
        String intro_status;
        String main_status;
        String ad_time;
        String channel;
        String channel2;
        String channel3;
        String channel4;
        String channel5;
        String channel6;
        String channel7;
        String channel8;
        String channel9;
        String channel10;
        String channel11;
        String channel_en;
        String channel2_en;
        String channel3_en;
        String channel4_en;
        String channel5_en;
        String channel6_en;
        String channel7_en;
        String channel8_en;
        String channel9_en;
        String channel10_en;
        String channel11_en;
        String search_status;
        String version;
        String service_status;
        String recommend_status;
        String tv_service;
        String tv_recommend;
        String pk_recommend_name;
        String onestore_status;

        /**
         * Walks the XML with a pull parser. For each start tag with a known name, it reads the
         * element text with nextText and stores it at once under a preference key. Most keys equal
         * the tag name; tv_service, tv_recommend, pk_recommend_name and onestore_status are stored
         * with a "pref_" prefix. It returns ad_status, which is null if that element never
         * appeared.
         */
        @Override
        protected String doInBackground(String... strings) {
            InputStream in = null;
            try {
                final URL localURL = new URL("http://ad-status.example/xml_ad_status/musicdown_lesaiktysamtysa/ad_status.php");
                localHttpURLConnection = (HttpURLConnection) localURL.openConnection();
                // setFollowRedirects is static, so it changes the default for every
                // HttpURLConnection created afterwards in the process.
                HttpURLConnection.setFollowRedirects(true);
                // Connect and read limits of 15 seconds each, set on localHttpURLConnection.
                localHttpURLConnection.setConnectTimeout(15000);
                localHttpURLConnection.setReadTimeout(15000);
                localHttpURLConnection.setRequestMethod("GET");
                localHttpURLConnection.connect();

                // The parser reads from this second stream, opened with openStream on the same
                // address rather than through localHttpURLConnection.
                URL localurl = new URL( "http://ad-status.example/xml_ad_status/musicdown_lesaiktysamtysa/ad_status.php");
                in = localurl.openStream();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();

                // The feed bytes are decoded as EUC-KR.
                parser.setInput(in, "EUC-KR");

                int eventType = parser.getEventType();

                // nextText leaves the parser on the element's END_TAG, so the parser.next() call
                // at the bottom of the loop moves past it to the following event.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            String name = parser.getName();

                            if (name.equals("Ad")) {
                                // If ad_id is missing, the string becomes "null" and parseInt
                                // throws NumberFormatException. The generic catch then ends
                                // parsing, and only values stored before this element remain.
                                Integer.parseInt("" + parser.getAttributeValue(null, "ad_id"));
                            } else if (name.equals("ad_status")) {
                                // Concatenating with "" turns the result into a non-null String.
                                // nextText throws if the element contains child elements, which
                                // also ends parsing through the catch.
                                ad_status = "" + parser.nextText();
                                // Each value is written as soon as it is read, so values parsed
                                // before any later failure stay in preferences.
                                PreferenceUtil.setStringSharedData(context, "ad_status", ad_status);

                                Log.i("dsu", "ad_status : " + ad_status);
                            } else if (name.equals("download_status")) {
                                download_status = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "download_status", download_status);

                                Log.i("dsu", "download_status : " + download_status);
                            } else if (name.equals("intro_status")) {
                                intro_status = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "intro_status", intro_status);

                                Log.i("dsu", "intro_status : " + intro_status);
                            } else if (name.equals("main_status")) {
                                main_status = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "main_status", main_status);

                                Log.i("dsu", "main_status : " + main_status);
                            } else if (name.equals("ad_time")) {
                                ad_time = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "ad_time", ad_time);

                                Log.i("dsu", "ad_time : " + ad_time);
                            } else if (name.equals("channel")) {
                                channel = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel", channel);

                                Log.i("dsu", "channel : " + channel);
                            } else if (name.equals("channel2")) {
                                channel2 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel2", channel2);

                                Log.i("dsu", "channel2 : " + channel2);
                            } else if (name.equals("channel3")) {
                                channel3 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel3", channel3);

                                Log.i("dsu", "channel3 : " + channel3);
                            } else if (name.equals("channel4")) {
                                channel4 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel4", channel4);

                                Log.i("dsu", "channel4 : " + channel4);
                            } else if (name.equals("channel5")) {
                                channel5 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel5", channel5);

                                Log.i("dsu", "channel5 : " + channel5);
                            } else if (name.equals("channel6")) {
                                channel6 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel6", channel6);

                                Log.i("dsu", "channel6 : " + channel6);
                            } else if (name.equals("channel7")) {
                                channel7 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel7", channel7);

                                Log.i("dsu", "channel7 : " + channel7);
                            } else if (name.equals("channel8")) {
                                channel8 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel8", channel8);

                                Log.i("dsu", "channel8 : " + channel8);
                            } else if (name.equals("channel9")) {
                                channel9 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel9", channel9);

                                Log.i("dsu", "channel9 : " + channel9);
                            } else if (name.equals("channel10")) {
                                channel10 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel10", channel10);

                                Log.i("dsu", "channel10 : " + channel10);
                            } else if (name.equals("channel11")) {
                                channel11 = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel11", channel11);

                                Log.i("dsu", "channel11 : " + channel11);
                            } else if (name.equals("channel_en")) {
                                channel_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel_en", channel_en);

                                Log.i("dsu", "channel_en : " + channel_en);
                            } else if (name.equals("channel2_en")) {
                                channel2_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel2_en", channel2_en);

                                Log.i("dsu", "channel2_en : " + channel2_en);
                            } else if (name.equals("channel3_en")) {
                                channel3_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel3_en", channel3_en);

                                Log.i("dsu", "channel3_en : " + channel3_en);
                            } else if (name.equals("channel4_en")) {
                                channel4_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel4_en", channel4_en);

                                Log.i("dsu", "channel4_en : " + channel4_en);
                            } else if (name.equals("channel5_en")) {
                                channel5_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel5_en", channel5_en);

                                Log.i("dsu", "channel5_en : " + channel5_en);
                            } else if (name.equals("channel6_en")) {
                                channel6_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel6_en", channel6_en);

                                Log.i("dsu", "channel6_en : " + channel6_en);
                            } else if (name.equals("channel7_en")) {
                                channel7_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel7_en", channel7_en);

                                Log.i("dsu", "channel7_en : " + channel7_en);
                            } else if (name.equals("channel8_en")) {
                                channel8_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel8_en", channel8_en);

                                Log.i("dsu", "channel8_en : " + channel8_en);
                            } else if (name.equals("channel9_en")) {
                                channel9_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel9_en", channel9_en);

                                Log.i("dsu", "channel9_en : " + channel9_en);
                            } else if (name.equals("channel10_en")) {
                                channel10_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel10_en", channel10_en);

                                Log.i("dsu", "channel10_en : " + channel10_en);
                            } else if (name.equals("channel11_en")) {
                                channel11_en = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "channel11_en", channel11_en);

                                Log.i("dsu", "channel11_en : " + channel11_en);
                            } else if (name.equals("search_status")) {
                                search_status = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "search_status", search_status);

                                Log.i("dsu", "search_status : " + search_status);
                            } else if (name.equals("version")) {
                                // version_check reads this with a default of "1" and passes it to
                                // Integer.parseInt. A non-numeric value such as "1.2" would throw
                                // there on the UI thread.
                                version = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "version", version);

                                Log.i("dsu", "version : " + version);
                            } else if (name.equals("service_status")) {
                                // The runnable reads this with a default of "Y". Only the exact
                                // text "Y" leads to MainActivity.
                                service_status = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "service_status", service_status);

                                Log.i("dsu", "service_status : " + service_status);
                            } else if (name.equals("recommend_status")) {
                                recommend_status = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "recommend_status", recommend_status);

                                Log.i("dsu", "recommend_status : " + recommend_status);
                            } else if (name.equals("tv_service")) {
                                tv_service = "" + parser.nextText();
                                // Stored under "pref_tv_service", not the tag name, so readers
                                // must use the prefixed key. The same applies to the three
                                // branches below.
                                PreferenceUtil.setStringSharedData(context, "pref_tv_service", tv_service);

                                Log.i("dsu", "tv_service : " + tv_service);
                            } else if (name.equals("tv_recommend")) {
                                tv_recommend = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "pref_tv_recommend", tv_recommend);

                                Log.i("dsu", "tv_recommend : " + tv_recommend);
                            } else if (name.equals("pk_recommend_name")) {
                                pk_recommend_name = "" + parser.nextText();
                                PreferenceUtil.setStringSharedData(context, "pref_pk_recommend_name", pk_recommend_name);

                                Log.i("dsu", "pk_recommend_name : " + pk_recommend_name);
                            } else if (name.equals("onestore_status")) {
                                onestore_status = "" + parser.nextText();
                                // The update dialog reads "pref_onestore_status" with a default of
                                // "N" to choose which store to open.
                                PreferenceUtil.setStringSharedData(context, "pref_onestore_status", onestore_status);

                                Log.i("dsu", "onestore_status : " + onestore_status);
                            }
                            break;
                        case XmlPullParser.END_TAG: {
                            name = parser.getName();

                            if (name.equals("Finish")) {
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } catch (ClientProtocolException e) {
            } catch (Exception e) {
            } finally {
                // Closes the parsed stream on success and on failure; errors from close are
                // ignored.
                try {
                    if (in != null) in.close();
                } catch (Exception e) {
                }
            }
            // onPostExecute does not use this result.
            return ad_status;
        }

        /**
         * Runs after doInBackground whether or not parsing succeeded. version_check then sees
         * whatever preferences hold: values from this run, from an earlier run, or the defaults.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (alert_view)
                version_check();
        }

        /**
         * Shows the loading indicator that version_check turns off in its dialog branch, or that
         * runnable turns off in the other branch.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (alert_view)
                App.getApp().progressON(IntroActivity.this, context.getString(R.string.pr_loading));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Maps random_number n to drawable bg_gif__(n+1); for example, 4 selects bg_gif__5. Any value
     * outside 0 to 10 falls back to bg_gif__1.
     */
    private void bg_intro_gif(){
        // Assigns the giv field declared lower down; it is null until this runs.
        giv = findViewById(R.id.giv);

        if (random_number == 0) {
            giv.setBackgroundResource(R.drawable.bg_gif__1);
        } else if (random_number == 1) {
            giv.setBackgroundResource(R.drawable.bg_gif__2);
        } else if (random_number == 2) {
            giv.setBackgroundResource(R.drawable.bg_gif__3);
        } else if (random_number == 3) {
            giv.setBackgroundResource(R.drawable.bg_gif__4);
        } else if (random_number == 4) {
            giv.setBackgroundResource(R.drawable.bg_gif__5);
        } else if (random_number == 5) {
            giv.setBackgroundResource(R.drawable.bg_gif__6);
        } else if (random_number == 6) {
            giv.setBackgroundResource(R.drawable.bg_gif__7);
        } else if (random_number == 7) {
            giv.setBackgroundResource(R.drawable.bg_gif__8);
        } else if (random_number == 8) {
            giv.setBackgroundResource(R.drawable.bg_gif__9);
        } else if (random_number == 9) {
            giv.setBackgroundResource(R.drawable.bg_gif__10);
        } else if (random_number == 10) {
            giv.setBackgroundResource(R.drawable.bg_gif__11);
        } else {
            giv.setBackgroundResource(R.drawable.bg_gif__1);
        }
    }

    /**
     * nextInt(11) yields 0 to 10 inclusive, matching the eleven branches in bg_intro_gif. The
     * value is stored in the field as well as returned.
     */
    private int random_main() {
        Random random = new Random();
        random_number = random.nextInt(11);

        return random_number;
    }


    /**
     * Example: with installed versionCode 5 and stored "version" "7", 5 < 7 and 5 > 0, so the
     * update dialog appears. With "5", or the default "1", the else branch schedules navigation
     * after 2500 ms instead.
     */
    private void version_check(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode is read from this package's PackageInfo. Any exception leaves the field
            // at its previous value, 0 on first use.
            versionCode = info.versionCode;
        } catch (Exception e) {
        }

        if (versionCode < Integer.parseInt(PreferenceUtil.getStringSharedData(context, "version", "1")) && versionCode > 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogStyle);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(context.getString(R.string.alert_update_01));
            builder.setMessage(context.getString(R.string.alert_update_02));
            // The dialog cannot be dismissed with back or an outside tap, so the user must pick
            // update or exit.
            builder.setCancelable(false);
            builder.setPositiveButton(Html.fromHtml("<font color='#ff6d00'>'" + context.getString(R.string.alert_update_03) + "'</font>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An "N" value, which is also the default when nothing was stored, opens the
                    // market: details page. Any other value sends an explicit intent to a specific
                    // store app.
                    if (PreferenceUtil.getStringSharedData(activity, "pref_onestore_status", "N").equals("N")) {
                        String package_name = "";
                        try {
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            // package_name is set before startActivity so the web fallback URL
                            // below also carries the package id.
                            package_name = getPackageName();
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + package_name)));
                        } catch (PackageManager.NameNotFoundException e) {
                        } catch (ActivityNotFoundException e) {
                            // Reached when no app handles the market: scheme; the same page is
                            // opened over https instead. A NameNotFoundException opens nothing.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                        }
                    }else {
                        try {
                            // Explicit component intent with a custom action and byte-array and
                            // string extras that name the product. If that app is not installed,
                            // ActivityNotFoundException leads to the web link below.
                            Intent collabIntent = new Intent();
                            collabIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            collabIntent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                            collabIntent.setAction("COLLAB_ACTION");
                            collabIntent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000746190/0".getBytes());
                            collabIntent.putExtra("com.skt.skaf.COL.REQUESTER", "0000746190");
                            // This handler does not finish the activity, so the intro stays behind
                            // the store screen.
                            activity.startActivity(collabIntent);
                        }catch(ActivityNotFoundException e1) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://onesto.re/0000746190")));

                        }catch(Exception e1) {
                        }
                    }
                }
            });

            builder.setNegativeButton(Html.fromHtml("<font color='#ff6d00'>'" + context.getString(R.string.alert_update_05) + "'</font>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing the second button closes the intro without navigating anywhere.
                    finish();
                }
            });
            builder.create().show();

            // Turned off here because the runnable, which otherwise turns it off, is never
            // scheduled in this branch.
            App.getApp().progressOFF();
        } else {
            // The Handler is created in onPostExecute on the UI thread, so runnable runs on the
            // main thread after 2.5 seconds.
            handler = new Handler();
            handler.postDelayed(runnable, 2500);
        }
    }

    /**
     * Turns off the loading indicator, then opens MainActivity only when "service_status" is "Y"
     * (the default when it is unset); any other value shows the service popup instead.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            App.getApp().progressOFF();

            if (PreferenceUtil.getStringSharedData(context, "service_status", "Y").equals("Y")) {
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK together with SINGLE_TOP launches MainActivity with these flags from a
                // context that may not be the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                // finish() removes the intro from the back stack, then overridePendingTransition
                // applies the slide animation to this switch.
                finish();

                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            } else {
                service_popup();
            }
        }
    };

    /**
     * Set in bg_intro_gif, which onCreate calls after setContentView, because findViewById needs
     * the layout.
     */
    private GifImageView giv;

    /**
     * Performs the same launch as the "Y" branch of runnable. It is public so code holding this
     * activity, such as the static activity reference, can trigger it.
     */
    public void go_main(){
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();

        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /**
     * The popup receives both the context and the static activity reference. Back and outside taps
     * cannot close it, and it is shown only while alert_view is true.
     */
    private void service_popup() {
        Dialog dialog = new DialogServicePopup(context, activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        if (alert_view)
            dialog.show();
    }

    @Override
    public void onBackPressed() {
        // The default handling may already finish the activity; removing the callbacks still stops
        // a pending runnable from opening MainActivity afterwards.
        super.onBackPressed();

        if(handler!=null) {
            handler.removeCallbacks(runnable);
        }

        finish();
    }
}
