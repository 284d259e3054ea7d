/*
 * Thread pool that wraps each submitted task in c before queuing it on a priority queue, and
 * returns that wrapper as the task's Future.
 */
package com.mbridge.msdk.config.component.load.downloader.core;

import com.my.target.y2$$ExternalSyntheticBackport0;

import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class b extends ThreadPoolExecutor implements AutoCloseable {
    b(int size, ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler) {
        // Keeps size core threads and allows up to size*2; idle threads above the core end after
        // 15 microseconds.
        super(size, size * 2, 15, TimeUnit.MICROSECONDS, new PriorityBlockingQueue<>(), threadFactory, rejectedExecutionHandler);
    }

    @Override
    public Future<?> submit(Runnable runnable) {
        // Any Runnable that is not an h fails here with ClassCastException.
        c task = new c((h) runnable);
        execute(task);
        return task;
    }

    @Override
    public void close() {
        y2$$ExternalSyntheticBackport0.m(this);
    }
}
