package com.apptimize;

/** The SDK's context: its event sink, server settings, cross-process hub and clock. */
public class Config {
    private final HttpConfig events;
    private final ConfigRequest request;
    private final ConfigResponse response;
    private final Settings2 settings = new Settings2();
    private final Clock clock = new Clock();

    Config(HttpConfig events, ConfigRequest request, ConfigResponse response) {
        this.events = events;
        this.request = request;
        this.response = response;
    }

    HttpConfig getEvents() {
        return events;
    }

    ConfigRequest getRequest() {
        return request;
    }

    ConfigResponse getResponse() {
        return response;
    }

    Settings2 getSettings() {
        return settings;
    }

    Clock getClock() {
        return clock;
    }
}
