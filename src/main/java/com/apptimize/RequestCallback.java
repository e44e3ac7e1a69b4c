/*
 * Forwards request outcomes to a ConnectionManager. Completion, text bodies and byte bodies each
 * map to one manager call. An HTTP error passes only the status message and drops the code; a
 * failure hands over the exception first and then signals the failure.
 */
package com.apptimize;

class RequestCallback implements RequestListener {
    final ConnectionManager connectionManager;

    RequestCallback(ConnectionManager mgr) {
        super();
        this.connectionManager = mgr;
    }

    @Override
    public void onComplete() {
        connectionManager.onRequestComplete();
    }

    @Override
    public void onText(String response) {
        connectionManager.handleText(response);
    }

    @Override
    public void onBytes(byte[] bytes) {
        connectionManager.handleBytes(bytes);
    }

    @Override
    public void onError(int statusCode, String statusMessage) {
        connectionManager.onRequestError(statusMessage);
    }

    @Override
    public void onFailure(Exception exception) {
        connectionManager.handleFailure(exception);
        this.connectionManager.onRequestFailed();
    }
}
