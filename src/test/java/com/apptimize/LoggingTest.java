/*
 * Starts the SDK with chosen options against a stub server and checks two things setup installs.
 * The first is Logger's minimum level and its forced and local rules, read from Robolectric's
 * captured logcat and from the lines AnalyticsTracker drains. The second is the call guard: once
 * the server's device list names this install, it stops later calls from taking effect, clears the
 * manager, and persists across the next setup. reset disables the SDK, stops the server and puts
 * back the static level and guard so later tests do not inherit them.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

/** The log level and the call guard (CacheManager as Apptimize.callGuard), from Apptimize.setup. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        server = StubServer.start(0);
    }

    @After
    public void reset() {
        Apptimize.disable();
        server.stop();
        // The level and the guard are static and outlive a test, so they are reset to VERBOSE and
        // null here.
        Logger.setMinLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Apptimize.callGuard = null;
    }

    private void start(ApptimizeOptions options) {
        // Every start runs setup in the foreground against the stub server, whatever else the
        // caller's options set.
        Apptimize.setup(app, "logging-test-key", options.setSetupInBackground(false).setServerUrl(server.url()));
    }

    private static List<String> logcat() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Each line reads priority then message, so a warning shows as Log.WARN followed by
            // the text, e.g. "5 warning line".
            lines.add(item.type + " " + item.msg);
        }
        return lines;
    }

    @Test
    public void linesUnderTheSetLevelAreDroppedAndTheRestLogged() {
        start(new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.WARNING));
        // Draining here discards what setup recorded, and clearing ShadowLog does the same for
        // logcat, so only the lines below are checked.
        AnalyticsTracker.drain();
        ShadowLog.clear();

        Logger.infoForced("T", "info line");
        Logger.warningForced("T", "warning line");
        Logger.errorForcedLocalWithThrowable("T", "error line", new IllegalStateException());
        Logger.error("T", "not forced");
        Logger.warningForcedWithThrowable("T", "trace line", new IllegalStateException());

        List<String> lines = logcat();
        // At WARNING level the info line is kept out of logcat while the warning and error lines
        // pass.
        assertFalse(lines.contains(Log.INFO + " info line"));
        assertTrue(lines.contains(Log.WARN + " warning line"));
        assertTrue(lines.contains(Log.ERROR + " error line"));
        // a release build drops lines that are not forced, whatever their level
        assertFalse(lines.contains(Log.ERROR + " not forced"));
        // lines that are not local reach the diagnostics before the level is checked; local ones never do
        List<String> recorded = new ArrayList<String>();
        String trace = null;
        // drain returns each recorded line as a JSON object with its message and throwable.
        for (JSONObject line : AnalyticsTracker.drain()) {
            recorded.add(line.optString("message"));
            if (line.optString("message").equals("trace line")) {
                trace = line.optString("throwable");
            }
        }
        assertTrue(recorded.containsAll(Arrays.asList("info line", "warning line")));
        // a release build hands on only the throwable's first frame
        assertEquals(1, trace.split("\tat ").length - 1);
        assertFalse(recorded.contains("error line") || recorded.contains("not forced"));
    }

    @Test
    public void aGuardedCallIsSkippedWhileTheDeviceIsSwitchedOff() throws Exception {
        start(new ApptimizeOptions());
        // With the guard not yet switched, creating a variable registers it.
        ApptimizeVar.createString("guardOn", "a");
        assertTrue(VariableRegistry.getVariables().containsKey("guardOn"));

        // the server's device list (its key is hidden, "") names this install
        Apptimize.callGuard.applyState(new JSONObject().put("", new JSONArray().put(FileUtils.getId())));
        // After applyState names FileUtils.getId(), a new variable is not registered and the
        // manager is gone.
        ApptimizeVar.createString("guardOff", "a");
        assertFalse(VariableRegistry.getVariables().containsKey("guardOff"));
        assertNull(Apptimize.manager);

        // the switch is kept for the next start
        start(new ApptimizeOptions());
        ApptimizeVar.createString("guardKept", "a");
        assertFalse(VariableRegistry.getVariables().containsKey("guardKept"));
    }
}
