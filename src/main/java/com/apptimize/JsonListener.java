/*
 * Declares callbacks for a JSON result, a cancellation and completion.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonListener {
    void onResult(JSONObject json);
    void onCancel();
    void onComplete();
}
