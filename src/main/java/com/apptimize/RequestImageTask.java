/*
 * A Runnable that holds a URI and a request id and, when run, passes both to the ContextInfo's
 * loadImage on whatever thread runs it.
 */
package com.apptimize;

import java.net.URI;

/** Loads one requested image on the loader's executor. */
class RequestImageTask implements Runnable {
    private final ContextInfo loader;
    private final URI uri;
    private final int requestId;

    RequestImageTask(ContextInfo loader, URI uri, int requestId) {
        this.loader = loader;
        this.uri = uri;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        loader.loadImage(uri, requestId);
    }
}
