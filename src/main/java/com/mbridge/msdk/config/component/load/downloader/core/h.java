/*
 * A Runnable with a fixed int priority; running it only delegates to the wrapped runnable, and c
 * reads the priority to order tasks.
 */
package com.mbridge.msdk.config.component.load.downloader.core;

/**
 * A downloader task: runs its runnable. Queued tasks run highest priority first.
 */
public class h implements Runnable {
    private final int priority;
    private final Runnable runnable;

    public h(int priority, Runnable runnable) {
        this.priority = priority;
        this.runnable = runnable;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
