/*
 * Delivers events from one sender to a single listener, held weakly so the sender does not keep it
 * alive. Each sendSingleEvent overload fills the parameters it lacks with 0 or null and forwards
 * to handleSingleEvent. If no listener was set, or it has been garbage collected, the event is
 * dropped silently.
 */
package com.admixer.core;

import java.lang.ref.WeakReference;

/**
 * one-to-one event handler class
 */
class APSingleEventHandler {

    protected WeakReference<APSingleEventListener> singleEventListener;

    public void setSingleEventListener(APSingleEventListener listener) {
        // Replaces any earlier listener; only the latest one is notified.
        singleEventListener = new WeakReference<APSingleEventListener>(listener);
    }

    public void sendSingleEvent(int nType, int nParam1, int nParam2, Object objData) {
        if (singleEventListener == null) return;
        APSingleEventListener listener = singleEventListener.get();
        if (listener != null) {
            listener.handleSingleEvent(nType, nParam1, nParam2, objData);
        }
    }

    public void sendSingleEvent(int nType, int nParam1, int nParam2) {
        if (singleEventListener == null) return;
        APSingleEventListener listener = singleEventListener.get();
        if (listener != null) {
            listener.handleSingleEvent(nType, nParam1, nParam2, null);
        }
    }

    public void sendSingleEvent(int nType, int nParam) {
        if (singleEventListener == null) return;
        APSingleEventListener listener = singleEventListener.get();
        if (listener != null) {
            listener.handleSingleEvent(nType, nParam, 0, null);
        }
    }

    public void sendSingleEvent(int nType) {
        if (singleEventListener == null) return;
        APSingleEventListener listener = singleEventListener.get();
        if (listener != null) {
            listener.handleSingleEvent(nType, 0, 0, null);
        }
    }
}
