package com.admixer;

/**
 * Completes after the given delay unless it is cancelled first.
 */
public class DelayedCommand extends Command {
    int delay;

    public DelayedCommand(int millis) {
        delay = millis;
    }

    @Override
    public void execute() {
        // A cancel leaves the post queued; deliver sees the flag when it runs and reports nothing.
        mainHandler.postDelayed(deliver, delay);
    }
}
