/*
 * Callback contract for being told that the app went to the background or that an activity
 * resumed.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityObserver {
    void onBackground();
    void onActivityResumed(Activity activity);
}
