package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/** TaskScheduler schedules tasks to execute on worker and main threads. */
public class TaskScheduler {
    public static ThreadMode logLevel = ThreadMode.ASYNC;
    private static final String tag = TaskScheduler.class.getSimpleName();

    private Looper looper;
    private long looperThreadId;

    private final Queue<HandlerEntry> handlerQueue;
    private final Queue<Task> deferredQueue;
    private final Queue<QueueEntry> taskQueue;

    // Holds the thread executing the queue and the nesting count of the thread.
    // Used to allow reentrance without deadlock.
    private Long activeThreadId = null;
    private int nestingCount = 0;

    Long workerThreadId = null;
    boolean running = false;

    // Lock used to serialise access to our collections
    private static final Object lock = new Object();
    private Task drainTask;

    private static TaskScheduler instance = null;

    public static void setLoggingEnabled(boolean enabled) {
        TaskScheduler.logLevel = enabled ? ThreadMode.ASYNC : ThreadMode.SYNC;
    }

    public static void postTask(Task task) {
        //tasks are handled differently depending on the log level.
        if (logLevel != ThreadMode.MAIN_THREAD) {
            TaskScheduler.execute(task);
        }
        else {
            TaskScheduler.enqueue(task);
        }
    }

    public static long currentMainThreadId() {
        return getInstance().getWorkerThreadId();
    }

    public static void postAsync(Task task) {
        getInstance().enqueueAndWait(task, 0);
    }

    public static void postWithTimeout(Task task, int timeoutMsec) {
        getInstance().enqueueAndWait(task, timeoutMsec);
    }

    public static void execute(Task task) {
        getInstance().runTask(task);
    }

    public static void enqueue(Task task) {
        getInstance().dispatchToHandler(task);
    }

    public static void addDeferred(Task task) {
        getInstance().addDeferredTask(task);
    }

    private static TaskScheduler getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TaskScheduler();

                instance.startWorkerThread();
            }
        }

        return instance;
    }

    // Must be called under lock
    private TaskScheduler() {
        this.taskQueue = new ConcurrentLinkedQueue<QueueEntry>();
        handlerQueue = new ConcurrentLinkedQueue<HandlerEntry>();
        deferredQueue = new ConcurrentLinkedQueue<Task>();

        drainTask = new DrainTask(this);

        // We use the UI thread if available (i.e. we're being run on Android)
        // otherwise we create our own thread
        looper = Looper.getMainLooper();
        if (looper == null) {
            handlerThread = new HandlerThread(strings[0]);
            handlerThread.start();

            looper = handlerThread.getLooper();
        }

        looperThreadId = looper.getThread().getId();
    }

    private long getWorkerThreadId() {
        return workerThreadId;
    }

    // Must be called under lock
    private void startWorkerThread() {
        CountDownLatch startLatch = new CountDownLatch(1);

        Thread daemon = new Thread(new WorkerRunnable(this, startLatch));
        daemon.setName(tag);
        daemon.setPriority(9);
        daemon.start();

        try {
            startLatch.await();
        } catch (InterruptedException e) {
            Logger.errorForced(tag, strings[1] + e);
        }
    }

    final void drainQueue() {
        while (running) {
            try {
                QueueEntry taskEntry = null;

                synchronized (lock) {
                    if (!taskQueue.isEmpty() && (activeThreadId == null || activeThreadId.longValue() == workerThreadId.longValue())) {
                        taskEntry = taskQueue.poll();
                        activeThreadId = workerThreadId;
                        nestingCount = 1;
                    }
                    else if (taskQueue.isEmpty() && activeThreadId != null && activeThreadId.longValue() == workerThreadId.longValue()) {
                        activeThreadId = null;
                        nestingCount = 0;

                        // Wake threads waiting for the queue to become free
                        lock.notifyAll();
                    }
                    else {
                        lock.wait();
                    }
                }

                if (taskEntry != null) {
                	// We only want to hold the main lock briefly while we
                	// grab the next task. After we take it from the queue,
                	// we're able to release it by falling out of the synchronized
                	// block thereby freeing up other threads to
                	// queue onto the main list.
                    Scheduler.runSafely(tag, taskEntry.task);

                    // Now mark the entry so that any 'wait' callers can return.
                    taskEntry.done = true;

                    drainDeferredTasks();
                }
            } catch (Exception e) {
                Logger.errorForcedWithThrowable(tag, strings[3], e);
            }
        }
    }

    // Must NOT be called under lock, as the caller must be allowed to reenter
    private void enqueueAndWait(Task task, int timeMsec) {
        QueueEntry taskEntry = new QueueEntry(this, task);

        synchronized (lock) {
            taskQueue.add(taskEntry);
            lock.notifyAll();
        }

        // Only applies to waited tasks
        if (timeMsec > 0) {
            long callerThreadId = Thread.currentThread().getId();
            long deadline = System.nanoTime() / 1000000 + timeMsec;

            if (looperThreadId == callerThreadId) {
                // On the Looper thread we keep running handler entries while
                // waiting, so work posted to this thread can still proceed
                do {
                    if (timeMsec <= 0 || taskEntry.done) return;

                    synchronized (lock) {
                        // We only care about the entry completing
                        if (!taskEntry.done && handlerQueue.isEmpty()) {
                            try {
                                lock.wait(timeMsec);
                            } catch (InterruptedException e) {}
                        }
                    }

                    drainHandlerQueue();
                    timeMsec = (int) (deadline - System.nanoTime() / 1000000);
                } while (true);
            }

            synchronized (lock) {
                while (!taskEntry.done && timeMsec > 0) {
                    try {
                        lock.wait(timeMsec);
                    } catch (InterruptedException e) {}
                    timeMsec = (int) (deadline - System.nanoTime() / 1000000);
                }
            }
        }
    }

    // Must NOT be called under lock, as the caller must be allowed to reenter
    private void runTask(Task task) {
        long callerThreadId = Thread.currentThread().getId();

        while (task != null) {
            boolean clear = false;

            try {
                synchronized (lock) {
                    boolean isWorkerThread = callerThreadId == workerThreadId;
                    clear = isWorkerThread ||
                            (activeThreadId == null && taskQueue.isEmpty()) ||
                            (activeThreadId != null && activeThreadId == callerThreadId);

                    if (clear) {
                        activeThreadId = callerThreadId;
                        nestingCount++;
                    }
                }

                // Finish up processing handler events before dealing with any nested tasks
                if (looperThreadId == callerThreadId) {
                    drainHandlerQueue();
                }

                if (clear) {
                    try {
                        if (Console.instance != null) {
                            Console.instance.beginTask(task);
                        }

                        task.run();
                        task = null;
                    } finally {
                        if (Console.instance != null) {
                            Console.instance.endTask();
                        }
                    }
                }
                else {
                    synchronized (lock) {
                        // If somebody else is currently running - wait for them. If it was on
                        // the UI thread, then it may have been handed over to the DrainTask
                        // in which case we don't want to wait on it
                        if (activeThreadId != null && activeThreadId != callerThreadId) {
                            if (looperThreadId != callerThreadId || handlerQueue.isEmpty()) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {}
                            }
                        }
                    }
                }
            } finally {
                if (clear) {
                    boolean thisScopeExit = false;

                    try {
                        synchronized (lock) {
                            nestingCount--;

                            if (nestingCount == 0) {
                                thisScopeExit = true;
                            }
                        }

                        if (thisScopeExit) {
                            drainDeferredTasks();
                        }
                    } finally {
                        if (thisScopeExit) {
                            synchronized (lock) {
                                activeThreadId = null;

                                lock.notifyAll();
                            }
                        }
                    }
                }
            }
        }
    }

    // Runs every entry waiting in the handler queue and returns how many were run.
    final int drainHandlerQueue() {
        int entries = 0;
        HandlerEntry taskEntry;

        do {
            synchronized (lock) {
                taskEntry = null;

                if (!handlerQueue.isEmpty()) {
                    taskEntry = handlerQueue.poll();
                }
            }

            if (taskEntry != null) {
                entries++;

                try {
                    Scheduler.runSafely(tag, taskEntry.task);
                } finally {
                    synchronized (taskEntry) {
                        taskEntry.done = true;
                        taskEntry.notify();
                    }
                }
            }
        } while (taskEntry != null);

        return entries;
    }

    private void drainDeferredTasks() {
        // Now take any tasks which were deferred and hand them to the main thread
        Task task;

        do {
            synchronized (lock) {
                task = deferredQueue.poll();
            }

            if (task != null) {
                dispatchToHandler(task);
            }
        } while (task != null);
    }

    // Runs the task on the main thread: directly when already there, otherwise
    // posts it to the looper and blocks until it has run.
    private void dispatchToHandler(Task task) {

        if (AppEnvironment.isOnMainThread()) {
            try {
                if (Console.instance != null) {
                    Console.instance.beginMainThreadTask(task);
                }

                task.run();
            } finally {
                if (Console.instance != null) {
                    Console.instance.endTask();
                }
            }

            return;
        }

        HandlerEntry taskEntry = new HandlerEntry(task);

        synchronized (lock) {
            handlerQueue.add(taskEntry);
            lock.notifyAll();
        }

        new Handler(looper).post(drainTask);

        synchronized (taskEntry) {
            try {
                if (!taskEntry.done)
                    taskEntry.wait();
            } catch (InterruptedException e) {
                Logger.errorLocalWithThrowable(tag, strings[2], e);
            }
        }
    }

    private void addDeferredTask(Task task) {
        synchronized (lock) {
            deferredQueue.add(task);
            lock.notifyAll();
        }
    }

    private HandlerThread handlerThread;

    private static final String[] strings;
    static {
        String[] encoded = { "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                chars[i] ^= mask;
            }
            strings[n] = new String(chars).intern();
        }
    }
}
