/*
 * Pairs an h with the FutureTask that runs it and completes with a null result, and orders such
 * tasks by the h's priority.
 */
package com.mbridge.msdk.config.component.load.downloader.core;

import java.util.concurrent.FutureTask;

/**
 * Wraps an h as the Future that b's submit returns. Ordered so that the PriorityBlockingQueue
 * hands out the highest priority first.
 */
public class c extends FutureTask<Object> implements Comparable<c> {
    private final h task;

    public c(h task) {
        super(task, null);
        this.task = task;
    }

    @Override
    public int compareTo(c other) {
        // The arguments are swapped: priority 5 against 1 gives compare(1, 5) = -1, so 5 sorts
        // first.
        return Integer.compare(other.task.getPriority(), task.getPriority());
    }
}
