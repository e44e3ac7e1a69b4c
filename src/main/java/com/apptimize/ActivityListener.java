/*
 * Declares seven activity lifecycle callbacks, one per stage, each receiving the affected
 * Activity.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {
    void onActivityCreated(Activity activity);
    void onActivityDestroyed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivitySaveInstanceState(Activity activity);
    void onActivityStarted(Activity activity);
    void onActivityStopped(Activity activity);
}
