/*
 * Callback pair, of which LoadTask calls exactly one per run, passing the URL it downloaded.
 */
package com.apptimize;

/** The outcome of one download of BatchFetcher. */
interface LoadResult {
    void onLoaded(String uri);

    void onFailed(String uri, Exception e);
}
