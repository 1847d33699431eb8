package com.velvatra.core.threads;

/**
 * Abstract runnable that can also receive string events.
 */
public abstract class NamedRunnable implements Runnable {

    /**
     * Callback method triggered during task execution.
     *
     * @param msg A string message describing the event or state.
     */
    public abstract void onEvent(String msg);

}
