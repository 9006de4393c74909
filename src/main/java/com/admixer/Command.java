package com.admixer;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the asynchronous commands. The result is delivered on the main thread, and a cancelled
 * command delivers nothing.
 */
public abstract class Command {
    public interface OnCommandCompletedListener {
        void onCommandCompleted(Command command);
    }

    /**
     * Bound to the main looper, so every result is delivered on the main thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    int tag;
    OnCommandCompletedListener listener;
    /**
     * Volatile so that a cancel from another thread is seen when the result is delivered.
     */
    volatile boolean cancelled = false;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public void setOnCommandResult(OnCommandCompletedListener listener) {
        this.listener = listener;
    }

    public abstract void execute();

    public void cancel() {
        // Works even after the result was posted, because deliver checks the flag when it runs.
        cancelled = true;
    }

    /**
     * Delivers the result unless the command was cancelled meanwhile.
     */
    final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            // Read once so that the check and the call use the same listener.
            OnCommandCompletedListener l = listener;
            if (!cancelled && l != null)
                l.onCommandCompleted(Command.this);
        }
    };

    protected void complete() {
        // Safe to call from any thread; delivery always goes through the main handler.
        mainHandler.post(deliver);
    }
}
