package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared executors used by the SDK.
 */
public class ThreadPools {
	public static final String TAG = ThreadPools.class.getSimpleName();

	/**
	 * A thread pool where a single thread executes tasks.
	 */
	public static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

	public static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

	public static final ThreadPoolExecutor threadPool = Scheduler.newThreadPool(ThreadPools.TAG, null, new PoolThreadFactory());
}
