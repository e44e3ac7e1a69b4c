/*
 * Owns the single-thread executor, the fallback queue and the EntryStoreManager. Each builder it
 * makes gets its name and a wall-clock timestamp from env's clock at the moment it is made.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes the event builders and runs what they build: each built entry goes, on the pipeline's own thread, through
 * an EntryAddTask to the entry store (or waits in the fallback queue while the SDK's hub is off).
 */
final class BuilderOwner {
    final Config env;
    final FallbackQueue fallbackQueue = new FallbackQueue();
    final EntryStoreManager manager;
    /**
     * A single thread, so tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new PoolThreadFactory());

    BuilderOwner(Config env, UploadChannel channel) {
        this.env = env;
        this.manager = new EntryStoreManager(this, channel);
    }

    EventEntryBuilder newEvent(String name) {
        // The timestamp is taken when the builder is made, not when it is submitted.
        return new EventEntryBuilder(this).setName(name).setTimestamp(env.getClock().wallTimeMillis());
    }

    ExperimentsEntryBuilder newExperiments(String name) {
        return new ExperimentsEntryBuilder(this).setName(name).setTimestamp(env.getClock().wallTimeMillis());
    }

    ReportEntryBuilder newReport(String name) {
        return new ReportEntryBuilder(this).setName(name).setTimestamp(env.getClock().wallTimeMillis());
    }

    /** Adds the builder's entry to the store, in the order entries were made. */
    void submit(AbstractEventBuilder<?, ?> builder, EntryStore store) {
        execute(new EntryAddTask(manager, builder, store));
    }

    /**
     * Any Task given here shares the thread and queue of the entry adds, so it runs after every
     * earlier submission.
     */
    void execute(Task task) {
        executor.execute(task);
    }
}
