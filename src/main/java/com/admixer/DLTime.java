/*
 * Captures the creation time and formats it as a 14-digit string.
 */
package com.admixer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A moment, written as yyyyMMddHHmmss.
 */
public class DLTime {
    Date date;

    public DLTime() {
        date = new Date();
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII; the device's default time zone applies.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }
}
