/*
 * Adapts activity lifecycle callbacks to an ActivityMonitor. Only the started and resumed events
 * are forwarded, each with the same activity; the other five callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityListener {
    /**
     * Receives every forwarded event; it is fixed at construction and never replaced.
     */
    final ActivityMonitor owner;

    ActivityLifecycleListener(ActivityMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.owner.handleActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.owner.handleActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
