/*
 * A Runnable that only calls ensureCacheDir on the given ContextInfo, so that work can be
 * submitted to an executor.
 */
package com.apptimize;

/** Creates the image loader's cache directory on the loader's executor. */
class EnsureCacheDirTask implements Runnable {
    private final ContextInfo loader;

    EnsureCacheDirTask(ContextInfo loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.ensureCacheDir();
    }
}
