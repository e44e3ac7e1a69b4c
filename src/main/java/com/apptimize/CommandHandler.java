/*
 * Receives each dashboard command as a raw JSONObject, with one method per kind of command, plus
 * refresh, which takes no message; parsing each message is left to the implementation.
 */
package com.apptimize;

import org.json.JSONObject;

/** Executes the dashboard's visual-editor commands on the app's views (implemented by the visual-change side). */
interface CommandHandler {
    void refresh();

    void handleCommand(JSONObject message);

    void applyChange(JSONObject message);

    void revertChange(JSONObject message);

    void previewChange(JSONObject message);

    void updateState(JSONObject message);

    void syncState(JSONObject message);
}
