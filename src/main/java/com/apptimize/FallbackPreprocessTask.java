/*
 * Runs the stored-data fallback preprocessors one after another. Each task hands the head of the
 * chain the metadata and a new task for the tail. The completion callback runs once the chain is
 * used up.
 */
package com.apptimize;

/** One link of the fallback preprocessor chain (apply at start from stored data): PreprocessTask's twin. */
final class FallbackPreprocessTask extends Task {

    final Preprocessors preprocessors;
    final Task completionCallback;
    final ConfigNode metaData;

    FallbackPreprocessTask(Preprocessors preprocessors, Task completionCallback, ConfigNode metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // A null chain means every preprocessor has run, so the callback runs directly.
        if (preprocessors == null) {
            completionCallback.run();
            return;
        }
        ImageLoadListener preprocessor = (ImageLoadListener) preprocessors.head();
        // The next link is only run by this preprocessor when it finishes, which keeps the
        // preprocessors strictly in sequence.
        preprocessor.fetchStrict(metaData, SyncManager.createFallbackTask(metaData, preprocessors.tail(),
                completionCallback));
    }
}
