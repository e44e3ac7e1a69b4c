/*
 * Serves the dashboard's visual editor. For refresh and screenshot requests it posts work to the
 * executor, which describes the current activity and sends the result through the tracker. Change
 * messages become ActionLists that the ActivityMonitor adds or removes as previews, and state
 * messages replace or report the whole previewed set. JSON errors are logged and the message is
 * dropped; nothing is thrown.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard's visual editor on this device: sends the screen (view tree + JPEG screenshot), applies, previews
 * and reverts the changes it sends. A change is an action list: {"change": {"attributes": [...], "path": [...]}}.
 */
class VisualCommandHandler implements CommandHandler {
    private static final String TAG = VisualCommandHandler.class.getSimpleName();

    private final ActivityMonitor monitor;
    private final Tracker tracker;
    private final TaskExecutor executor;
    private final BitmapCompressor compressor = new BitmapCompressor();

    VisualCommandHandler(ActivityMonitor monitor, Tracker tracker, TaskExecutor executor) {
        this.monitor = monitor;
        this.tracker = tracker;
        this.executor = executor;
    }

    /** Sends the current screen to the dashboard. */
    @Override
    public void refresh() {
        // The work runs on the executor, not the caller; the activity is read when the task runs,
        // so if no activity is current by then, nothing is sent.
        executor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject screen = describeScreen(false);
                    if (screen != null) {
                        tracker.sendOrQueue(screen);
                    }
                } catch (JSONException e) {
                    Logger.warningWithThrowable(TAG, "Cannot describe the screen", e);
                }
            }
        });
    }

    /** Type "screen" (Tracker's type key), "views", "screenshot" (base64 JPEG), "scale"; null without an activity. */
    JSONObject describeScreen(boolean verySmall) throws JSONException {
        Activity activity = monitor.getCurrentActivity();
        // No activity means nothing to describe; both callers check for null and skip sending.
        if (activity == null) {
            return null;
        }
        JSONObject screen = new JSONObject().put(Tracker.strings[8], "screen").put("views", monitor.describeScreen());
        View root = Flags.getRootView(activity);
        // A root that has not been laid out yet has zero size; the description then carries the
        // views but no "screenshot" or "scale".
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = BitmapUtils.createBitmap(activity.getResources().getDisplayMetrics(), root.getWidth(),
                    root.getHeight(), Bitmap.Config.ARGB_8888);
            // Draws the view hierarchy into an offscreen ARGB_8888 bitmap of the root's size for
            // the compressor.
            root.draw(new Canvas(bitmap));
            EncodedImage image = compressor.encode(bitmap, verySmall);
            // NO_WRAP keeps the base64 text on one line inside the JSON string.
            screen.put("screenshot", Base64.encodeToString(image.jpeg.toByteArray(), Base64.NO_WRAP));
            screen.put("scale", image.scale);
        }
        return screen;
    }

    /** {"command":"screenshot","small":bool}: sends the screen; other commands are logged. */
    @Override
    public void handleCommand(final JSONObject message) {
        // Only "screenshot" is acted on; a missing command reads as an empty string and is logged
        // as unknown.
        if (!"screenshot".equals(message.optString("command"))) {
            Logger.warning(TAG, "Unknown command " + message.optString("command"));
            return;
        }
        executor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing "small" reads as false, which gives the normal-size image.
                    JSONObject screen = describeScreen(message.optBoolean("small"));
                    if (screen != null) {
                        tracker.sendOrQueue(screen);
                    }
                } catch (JSONException e) {
                    Logger.warningWithThrowable(TAG, "Cannot describe the screen", e);
                }
            }
        });
    }

    @Override
    public void applyChange(JSONObject message) {
        // Apply and preview both add the change to the previews; revert removes it.
        change(message, true);
    }

    @Override
    public void revertChange(JSONObject message) {
        change(message, false);
    }

    @Override
    public void previewChange(JSONObject message) {
        change(message, true);
    }

    /** {"changes": [action lists]}: the changes the dashboard's editor holds replace the previewed ones. */
    @Override
    public void updateState(JSONObject message) {
        try {
            // A missing or non-array "changes" throws before previewAll runs, so the previews stay
            // as they were.
            monitor.previewAll(ActionList.fromJsonArray(message.getJSONArray("changes")));
        } catch (JSONException e) {
            Logger.warningWithThrowable(TAG, "Bad state message", e);
        }
    }

    /** Answers with the changes this device shows: type "state" (under Tracker's type key), "changes":[...]. */
    @Override
    public void syncState(JSONObject message) {
        try {
            // Encodes the monitor's previewed lists in the same ActionList JSON format that
            // updateState reads.
            tracker.sendOrQueue(new JSONObject().put(Tracker.strings[8], "state")
                    .put("changes", ActionList.toJsonArray(monitor.getPreviewed())));
        } catch (JSONException e) {
            Logger.warningWithThrowable(TAG, "Cannot send the state", e);
        }
    }

    private void change(JSONObject message, boolean add) {
        try {
            // The boolean picks add or remove; a bad "change" object is logged before
            // monitor.preview runs.
            monitor.preview(ActionList.fromJson(message.getJSONObject("change")), add);
        } catch (JSONException e) {
            Logger.warningWithThrowable(TAG, "Bad change message", e);
        }
    }
}
