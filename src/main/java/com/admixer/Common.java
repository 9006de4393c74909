/*
 * Builds the server addresses and the URL-encoded device values, such as model, OS version,
 * network type, carrier and package, that go into ad requests. Lookups that throw fall back to
 * "none" or an empty string.
 */
package com.admixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;

/**
 * Server addresses and the device facts that every ad request carries.
 */
public class Common {
    public static final String PLATFORM = "android";

    public static final String HOUSE_AD_IMPRESS_URL = "http://ad-server.example/house/impress";
    public static final String HOUSE_AD_CLICK_URL = "http://ad-server.example/house/click";
    public static final String AP_AD_REQUEST_URL = "http://ad-server.example/adpack/request";
    public static final String AP_AD_NCPI_REQUEST_URL = "http://ad-server.example/adpack/ncpi_request";
    public static final String AD_IMPRESSION_LOG_URL = "http://ad-server.example/log/impression";

    /**
     * A null value is encoded as the empty string; URLEncoder writes spaces as "+".
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return encode(Build.MODEL);
    }

    public static String getOSVersion() {
        return encode(Build.VERSION.RELEASE);
    }

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A missing or unconnected network reports "none"; any connected type other than Wi-Fi
            // reports "mobile".
            if (info == null || !info.isConnected())
                return "none";
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Exception e) {
            return "none";
        }
    }

    public static String getCarrier(Context context) {
        try {
            // Any exception, such as a null service, gives an empty carrier.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return encode(tm.getNetworkOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return encode(context.getPackageName());
    }

    /**
     * No advertising-id service here: the device's own ANDROID_ID stands for it.
     */
    public static String getAndroidAdId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID stays null rather than becoming an empty string.
        return id == null ? null : encode(id);
    }

    public static boolean getAdIdLimited() {
        // Always false; there is no opt-out lookup here.
        return false;
    }
}
