package com.apptimize;

/** The SDK's cross-process hub: whether the app's other processes take part in the SDK's state. */
class Settings2 {
    // Flow guards of the SDK's control flow; they stay 0.
    static int mode = 0;
    static int apptimizeTest = 0;

    private volatile boolean enabled = false;

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
