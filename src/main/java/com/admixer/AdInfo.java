package com.admixer;

/**
 * The caller's ad settings: the app key every request carries.
 */
public class AdInfo {
    /**
     * Sent as app_code to APAdHalf and as ax_key in impression logs.
     */
    String axKey;

    public AdInfo(String axKey) {
        this.axKey = axKey;
    }
}
