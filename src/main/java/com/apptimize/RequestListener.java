/*
 * Callbacks through which a connection reports its frames and its end; onError carries a status
 * code and message, onFailure a thrown exception.
 */
package com.apptimize;

/** What a dashboard socket reports: closed, a text or binary frame, a refused or broken connection. */
interface RequestListener {
    void onComplete();

    void onText(String text);

    void onBytes(byte[] bytes);

    void onError(int statusCode, String statusMessage);

    void onFailure(Exception exception);
}
