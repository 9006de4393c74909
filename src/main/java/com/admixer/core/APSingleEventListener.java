package com.admixer.core;

/**
 * Receiver of APSingleEventHandler's events.
 */
public interface APSingleEventListener {
    /**
     * The sender sets the meaning of type, param1, param2 and data.
     */
    void handleSingleEvent(int type, int param1, int param2, Object data);
}
