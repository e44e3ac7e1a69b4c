/*
 * Runs a chain of preprocessors over metadata. The head fetches and receives a primary task built
 * from the tail and the completion callback, so each step hands off to the next. A null chain runs
 * the callback directly.
 */
package com.apptimize;

final class PreprocessTask extends Task {

    final Preprocessors preprocessors;
    final Task completionCallback;
    final ConfigNode metaData;

    PreprocessTask(Preprocessors preprocessors, Task completionCallback, ConfigNode metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (preprocessors == null) {
            completionCallback.run();
            // With the build flag clear, a null chain ends here after the callback.
            if (!BuildFlags.flag) {
                return;
            }
        }
        // The head is cast to ImageLoadListener, so each element reached as a head must be one.
        ImageLoadListener preprocessor = (ImageLoadListener) preprocessors.head();
        preprocessor.fetch(metaData, SyncManager.createPrimaryTask(metaData, preprocessors.tail(),
                completionCallback));
    }

}
