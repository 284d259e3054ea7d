/*
 * Closes an ExecutorService by shutting it down and then waiting, so that an interrupt does not
 * end the wait early.
 */
package com.my.target;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Backport of Java 19's ExecutorService.close().
 */
public final class y2$$ExternalSyntheticBackport0 {
    private y2$$ExternalSyntheticBackport0() {}

    /**
     * Shuts the executor down and waits until it has terminated. If interrupted while waiting, it
     * stops the running tasks and keeps waiting, then re-asserts the interrupt.
     */
    public static void m(ExecutorService executorService) {
        boolean terminated = executorService.isTerminated();
        if (terminated) return;
        executorService.shutdown();
        boolean interrupted = false;
        while (!terminated) {
            try {
                // Waits in one-day slices; the loop ends only when awaitTermination returns true.
                terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                // Only the first interrupt calls shutdownNow. Catching InterruptedException
                // cleared the thread's flag, which is why the flag is set again after the loop.
                if (!interrupted) {
                    executorService.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
