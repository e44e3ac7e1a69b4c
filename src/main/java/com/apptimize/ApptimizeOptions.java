package com.apptimize;

/** Options the app hands to the SDK's setup. */
public class ApptimizeOptions {

    /** Log levels, from the most to the least verbose. */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        String getTag() {
            return name();
        }
    }

    private boolean performanceLoggingEnabled = false;
    private boolean setupInBackground = true;
    private Long updateMetaDataTimeout = null;
    private String deviceName = null;

    public boolean isPerformanceLoggingEnabled() {
        return performanceLoggingEnabled;
    }

    public ApptimizeOptions setPerformanceLoggingEnabled(boolean enabled) {
        this.performanceLoggingEnabled = enabled;
        return this;
    }

    public boolean isSetupInBackground() {
        return setupInBackground;
    }

    public ApptimizeOptions setSetupInBackground(boolean inBackground) {
        this.setupInBackground = inBackground;
        return this;
    }

    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public ApptimizeOptions setUpdateMetaDataTimeout(Long timeoutMillis) {
        this.updateMetaDataTimeout = timeoutMillis;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
