package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the dependencies of an experiment assignment before running a task.
 */
class BatchFetcher implements ImageLoadListener {

    private static final String logTag;

    final DataManager dataManager;

    /**
     * Initialize with the given container.
     * @param dataManager the data manager
     */
    private BatchFetcher(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public void fetch(ConfigNode param, Task task) {
        loadWithMode(param, task, LoadMode.NORMAL);
    }

    @Override
    public void fetchStrict(ConfigNode param, Task task) {
        loadWithMode(param, task, LoadMode.FALLBACK);
    }

    private void loadWithMode(ConfigNode param, Task task, LoadMode mode) {
        if (!(param instanceof ExperimentAssignment)) {
            //We got something that's not an experiment assignment
            task.run();
            return;
        }
        // See if we have missing dependencies
        Set<String> pending;
        try {
            pending = DataManager.resolveDependencies((ExperimentAssignment) param, getCache(param));
        } catch (ApiException e) {
            Logger.warningForcedWithThrowable(DataManager.TAG, logTag, e);
            if (mode == LoadMode.FALLBACK) {
                task.run();
            }
            return;
        }

        dataManager.markPending(pending);

        // Skip anything that is already in the cache
        pending = new HashSet<String>(pending);
        pending.removeAll(dataManager.cache.keySet());

        if (pending.isEmpty()) {
            // No required content that isn't downloaded yet
            task.run();
            return;
        }

        // Load the missing ones first
        AtomicInteger counter = new AtomicInteger(pending.size());
        for (String uri : pending) {
            submitLoad(uri, new CountingCallback(this, counter, task, mode));
        }
    }

    private SessionState getCache(ConfigNode param) {
        return dataManager.holder.get().getSessionState(param.getSessionKey());
    }

    private void submitLoad(String uri, LoadResult callback) {
        dataManager.executor.submit(new LoadTask(this, uri, callback));
    }

    /**
     * Initialize a new batch fetcher.
     * @param dataManager the data manager
     */
    BatchFetcher(DataManager dataManager, AccessMarker marker) {
        this(dataManager);
    }

    /**
     * Reverses the XOR masking applied to string constants.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        logTag = decode("");
    }

}
