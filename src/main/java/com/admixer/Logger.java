/*
 * Writes messages to the Android log under one tag, filtered by a global level that defaults to
 * Warn.
 */
package com.admixer;

import android.util.Log;

/**
 * Library log: a message is written when its level is not above the set one.
 */
public class Logger {
    public enum LogLevel { None, Error, Warn, Info, Debug }

    static final String TAG = "AdMixer";
    static LogLevel logLevel = LogLevel.Warn;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void writeLog(LogLevel level, String msg) {
        // Levels compare by declaration order. At the default Warn (2), Debug (4) is dropped and
        // Error (1) is written; None is never written.
        if (level == LogLevel.None || level.ordinal() > logLevel.ordinal())
            return;

        switch (level) {
            case Error:
                Log.e(TAG, msg);
                break;
            case Warn:
                Log.w(TAG, msg);
                break;
            case Info:
                Log.i(TAG, msg);
                break;
            default:
                Log.d(TAG, msg);
                break;
        }
    }
}
