/*
 * Checks TaskScheduler's ordering, its handling of failing tasks and its timed waits. task builds
 * a probe that counts concurrent runs in running, marks overlapped if two ever run at once,
 * sleeps, then appends its name to order. The tests hand probes over in different ways and compare
 * order.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    private final List<String> order = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicBoolean overlapped = new AtomicBoolean();

    private Task task(final String name) {
        return new Task() {
            @Override
            public void run() {
                // A count above 1 means another task is inside run at the same time.
                if (running.incrementAndGet() > 1) {
                    overlapped.set(true);
                }
                try {
                    // The pause widens the window in which an overlap would be seen.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                order.add(name);
                running.decrementAndGet();
            }
        };
    }

    @Test
    public void tasksHandedOverInEveryWayRunOneAtATimeInOrder() {
        TaskScheduler.postAsync(task("async1"));
        TaskScheduler.postAsync(task("async2"));
        TaskScheduler.execute(task("execute"));
        TaskScheduler.enqueue(task("enqueue"));

        // Asserted right after enqueue returns, so by then all four must have run, in the order
        // they were handed over.
        assertEquals(Arrays.asList("async1", "async2", "execute", "enqueue"), order);
        assertFalse(overlapped.get());
    }

    @Test
    public void aFailingTaskDoesNotStopTheWorker() {
        TaskScheduler.postAsync(new Task() {
            @Override
            public void run() {
                // Thrown inside the worker; the order below shows that later tasks still run and
                // the failing one adds nothing.
                throw new IllegalStateException();
            }
        });
        TaskScheduler.postAsync(task("after"));
        TaskScheduler.execute(task("caller"));

        assertEquals(Arrays.asList("after", "caller"), order);
    }

    @Test
    public void aTimedPostWaitsForItsTaskButNoLongerThanTheTimeout() throws Exception {
        // Off the looper thread the timed post returns only after its task ran, so timed comes
        // before returned.
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                TaskScheduler.postWithTimeout(task("timed"), 5000);
                order.add("returned");
            }
        });
        background.start();
        background.join();
        assertEquals(Arrays.asList("timed", "returned"), order);

        // on the looper thread, while the task is still running
        final CountDownLatch release = new CountDownLatch(1);
        long start = System.nanoTime();
        TaskScheduler.postWithTimeout(new Task() {
            @Override
            public void run() {
                try {
                    // Blocks until released or until 5 seconds pass, far beyond the 100 ms
                    // timeout.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, 100);
        long waitedMs = (System.nanoTime() - start) / 1000000;
        // Released only after the post has returned, so the measured wait reflects the timeout
        // rather than the task.
        release.countDown();
        // Under 2 seconds means the post gave up near its 100 ms timeout instead of waiting up to
        // 5 seconds for the task.
        assertTrue(waitedMs < 2000);
    }
}
