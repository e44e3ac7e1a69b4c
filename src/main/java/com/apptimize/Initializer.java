/*
 * Starts the metadata fetch and unpauses the tracker of the set-up SDK. The nested callback counts
 * started activities so the followed tracker knows when the app has no visible activity.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/** Starts the SDK's runtime once its parts are built: the meta-data fetch and the dashboard session. */
final class Initializer {
    private Initializer() {
    }

    static void start(Context context, Config config) {
        ApptimizeImpl impl = Apptimize.manager;
        // With no SDK set up, start only logs a warning and does nothing.
        if (impl == null) {
            Logger.warningForced(Apptimize.TAG, "start without a set-up SDK");
            return;
        }
        new MetaDataFetcher(impl.getStore(), config, impl.getAppKey()).start();
        // The tracker is unpaused only after the fetcher has been started.
        impl.getTracker().setPaused(false);
    }

    /**
     * Counts the app's started activities: the Tracker it follows is foregrounded while one is started. The setup
     * registers it before its Tracker exists, so that an Activity started meanwhile counts.
     */
    static final class StartedCount implements Application.ActivityLifecycleCallbacks {
        /**
         * Net count of started minus stopped activities; only read and written under the instance
         * lock.
         */
        private int started = 0;
        private Tracker tracker;

        synchronized void follow(Tracker tracker) {
            this.tracker = tracker;
            // A tracker attached late gets the current state at once: backgrounded only when
            // nothing is started.
            tracker.setBackgrounded(started == 0);
        }

        @Override
        public synchronized void onActivityStarted(Activity activity) {
            // The post-increment tests the old value, so only the step from 0 to 1 brings the
            // tracker to the foreground; with no tracker the count still changes.
            if (started++ == 0 && tracker != null) {
                tracker.setBackgrounded(false);
            }
        }

        @Override
        public synchronized void onActivityStopped(Activity activity) {
            // Only the step from 1 to 0 backgrounds the tracker.
            if (--started == 0 && tracker != null) {
                tracker.setBackgrounded(true);
            }
        }

        /**
         * The remaining callbacks are needed by the interface and do nothing here.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
