/*
 * A single-method callback that receives a JSON event and the Config it belongs to.
 */
package com.apptimize;

import org.json.JSONObject;

/** Receiver of a JSON event together with the SDK context it arrived in (dashboard messages, Store notices). */
interface EventCallback {
    void onEvent(JSONObject data, Config config);
}
