/*
 * Submits h tasks to b and asserts on what they record into ran. The tests expect queued tasks to
 * finish in descending priority and close to wait for them. An interrupted close is expected to
 * stop the running task and keep the interrupt, and submitting a plain Runnable to throw.
 */
package com.mbridge.msdk.config.component.load.downloader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

public class DownloadPoolTest {

    /**
     * Tasks append from whichever thread runs them; the synchronized list keeps those appends and
     * the test's reads consistent.
     */
    private final List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch release = new CountDownLatch(1);
    private final b pool = new b(1, Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

    /** Holds the pool's one thread until released; records -1 when interrupted instead. */
    private h blocker() {
        return new h(0, () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                ran.add(-1);
            }
        });
    }

    private h task(int priority) {
        return new h(priority, () -> ran.add(priority));
    }

    @Test
    public void queuedTasksRunHighestPriorityFirstAndCloseWaitsForThem() throws Exception {
        pool.submit(blocker());
        List<Future<?>> futures = Arrays.asList(pool.submit(task(1)), pool.submit(task(5)), pool.submit(task(3)));
        release.countDown();

        pool.close();

        // The tasks were queued as 1, 5, 3, yet the expected record is 5, 3, 1, which is the order
        // c.compareTo gives.
        assertEquals(Arrays.asList(5, 3, 1), ran);
        for (Future<?> future : futures) {
            assertTrue(future.isDone());
            // get would throw if a task had failed.
            future.get();
        }
    }

    @Test
    public void closeInterruptedStopsRunningTasksAndKeepsTheInterrupt() {
        pool.submit(blocker());
        pool.submit(task(1));
        Thread.currentThread().interrupt();

        pool.close();

        assertTrue(Thread.interrupted());
        assertTrue(pool.isTerminated());
        // Only -1: the blocker saw the interrupt, and task(1) is expected never to run.
        assertEquals(Collections.singletonList(-1), ran);
    }

    @Test(expected = ClassCastException.class)
    public void submitOfAPlainRunnableThrows() {
        pool.submit(() -> { });
    }
}
