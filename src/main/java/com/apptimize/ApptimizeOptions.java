/*
 * Mutable holder of the settings the app passes to Apptimize.setup. Every setter returns the same
 * instance so calls can be chained, and fields left unset keep the defaults declared here: VERBOSE
 * logging, background setup, file and performance logging off, and null for the timeout, device
 * name, server and dashboard addresses and properties.
 */
package com.apptimize;

/** Options the app hands to the SDK's setup. */
public class ApptimizeOptions {

    /** Log levels, from the most to the least verbose. */
    public enum LogLevel {
        /**
         * Declaration order is the order of severity, so ordinal 0 (VERBOSE) is the least severe
         * and ERROR the most.
         */
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        /**
         * The tag is the constant's name, for example "WARNING".
         */
        String getTag() {
            return name();
        }
    }

    private boolean performanceLoggingEnabled = false;
    /**
     * Setup runs in the background unless the app turns it off.
     */
    private boolean setupInBackground = true;
    /**
     * Null means no timeout was set.
     */
    private Long updateMetaDataTimeout = null;
    private String deviceName = null;
    private String serverUrl = null;

    /**
     * Default VERBOSE, the least severe level, so the log shows every level until the app raises
     * it.
     */
    private LogLevel logLevel = LogLevel.VERBOSE;
    private boolean fileLoggingEnabled = false;

    /** The least severe level that the SDK's log shows. */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /** Whether the SDK writes its debug file log in the app's files directory. */
    public boolean isFileLoggingEnabled() {
        return fileLoggingEnabled;
    }

    public ApptimizeOptions setFileLoggingEnabled(boolean enabled) {
        this.fileLoggingEnabled = enabled;
        return this;
    }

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

    private String dashboardUrl = null;

    /** Address of the server's dashboard socket (ws:// or wss://). */
    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public ApptimizeOptions setDashboardUrl(String dashboardUrl) {
        this.dashboardUrl = dashboardUrl;
        return this;
    }

    /** The base address of the server the SDK fetches its meta data from. */
    public String getServerUrl() {
        return serverUrl;
    }

    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    private java.util.Properties properties = null;

    /** Server-connection properties of the app (checked by the setup); null when there are none. */
    public java.util.Properties getProperties() {
        return properties;
    }

    public ApptimizeOptions setProperties(java.util.Properties properties) {
        // The reference is stored as given, so later changes the app makes to this Properties
        // object are seen by whoever reads it.
        this.properties = properties;
        return this;
    }
}
