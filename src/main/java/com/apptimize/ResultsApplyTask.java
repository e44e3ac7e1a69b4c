/*
 * Persists results through the store, passing whether an attributes-update entry is needed, then
 * runs the completion callback on the same thread.
 */
package com.apptimize;

class ResultsApplyTask extends Task {

    final boolean needAttributesUpdateEntry;
    final ResultsV3 resultsV3;
    final Task completionCallback;
    final Store store;

    ResultsApplyTask(Store store, boolean needAttributesUpdateEntry, ResultsV3 resultsV3, Task completionCallback) {
        this.store = store;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        store.persistState(needAttributesUpdateEntry, resultsV3);

        // The callback runs only after persistState returns. If persisting throws, the callback is
        // skipped.
        completionCallback.run();
    }

}
