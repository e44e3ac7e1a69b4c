/*
 * A callback pair fed by the dialog show and dismiss hooks, each receiving the window object.
 */
package com.apptimize;

/** Learns of popup and dialog windows being shown and dismissed (their views join or leave the screen). */
interface DismissListener {
    void onWindowShown(Object window);

    void onWindowDismissed(Object window);
}
