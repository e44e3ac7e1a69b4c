package com.apptimize;

class RequestCallback implements RequestListener {
    final ConnectionManager connectionManager;

    private RequestCallback(ConnectionManager mgr) {
        super();
        this.connectionManager = mgr;
    }

    @Override
    public void onComplete() {
        connectionManager.onRequestComplete();
    }

    @Override
    public void onText(String response) {
        ConnectionManager.access$700(this.connectionManager, response);
    }

    @Override
    public void onBytes(byte[] bytes) {
        ConnectionManager.access$800(this.connectionManager, bytes);
    }

    @Override
    public void onError(int statusCode, String statusMessage) {
        connectionManager.onRequestError(statusMessage);
    }

    @Override
    public void onFailure(Exception exception) {
        ConnectionManager.access$1000(this.connectionManager, exception);
        this.connectionManager.onRequestFailed();
    }
}
