/*
 * Runs one GET on a new thread, keeps the body or the exception, runs the onResponse hook there,
 * then posts completion to the main thread. Completion is posted on failure too, so listeners must
 * check error.
 */
package com.admixer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET on a background thread, then completion on the main thread.
 */
public class HttpCommand extends Command {
    /**
     * Used for both the connect and the read timeout, so a stalled request can take up to 15
     * seconds per phase.
     */
    static final int TIMEOUT = 15000;

    String url;
    protected String response;
    protected Exception error;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    response = get(url);
                } catch (Exception e) {
                    // A failure leaves response null and is logged at Warn.
                    error = e;
                    Logger.writeLog(Logger.LogLevel.Warn, "Request failed : " + url + " " + e);
                }
                onResponse();
                complete();
            }
        }).start();
    }

    /**
     * Runs on the background thread before completion.
     */
    protected void onResponse() {
    }

    static String get(String strUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        try {
            // Any status other than 200 becomes an exception, so the execute thread records it as
            // the error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + conn.getResponseCode());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            // Decoding all the bytes once at the end keeps multi-byte characters that span two
            // buffer reads intact.
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
