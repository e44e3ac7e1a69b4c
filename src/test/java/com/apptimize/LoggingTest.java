package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 15 (log level, file log) and job 1's guard (CacheManager as Apptimize.callGuard). */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        Logger.setMinLevel(ApptimizeOptions.LogLevel.VERBOSE);
        FileLogger.shutdown();
        Settings.fileLogging = false;
        Apptimize.callGuard = null;
    }

    private static List<String> logcat() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            lines.add(item.type + " " + item.msg);
        }
        return lines;
    }

    @Test
    public void linesUnderTheSetLevelAreDroppedAndTheRestLogged() {
        // as SetupRunnable applies the options
        Logger.setMinLevel(new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.WARNING).getLogLevel());
        AnalyticsTracker.drain();
        ShadowLog.clear();

        Logger.infoForced("T", "info line");
        Logger.warningForced("T", "warning line");
        Logger.errorForcedLocalWithThrowable("T", "error line", new IllegalStateException());
        Logger.error("T", "not forced");

        List<String> lines = logcat();
        assertFalse(lines.contains(Log.INFO + " info line"));
        assertTrue(lines.contains(Log.WARN + " warning line"));
        assertTrue(lines.contains(Log.ERROR + " error line"));
        // a release build drops lines that are not forced, whatever their level
        assertFalse(lines.contains(Log.ERROR + " not forced"));
        // lines that are not local reach the diagnostics before the level is checked; local ones never do
        List<JSONObject> recorded = AnalyticsTracker.drain();
        assertEquals(2, recorded.size());
        assertEquals("info line", recorded.get(0).optString("message"));
        assertEquals("warning line", recorded.get(1).optString("message"));
    }

    @Test
    public void anAppliedSnapshotOpensTheFileLogOnlyWhenEnabled() throws Exception {
        // FileLogger opens <filesDir>/<hidden name>; with the name "" that path is the files directory itself,
        // so the context's files directory is a plain file here.
        final File log = new File(app.getCacheDir(), "file-log");
        Context context = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return log;
            }
        };
        Config config = new ConfigProvider().get();
        List<ActionList> entries = Collections.singletonList(new ActionList(
                Collections.singletonList(new Attribute("zebracolor", "text")), null));

        FileLogger.init(config, context);
        FileLogger.enable();
        snapshot(entries);
        assertFalse(log.exists());

        ApptimizeOptions options = new ApptimizeOptions().setFileLoggingEnabled(true);
        // as SetupRunnable applies the options
        Settings.fileLogging = options.isFileLoggingEnabled();
        FileLogger.init(config, context);
        FileLogger.enable();
        snapshot(entries);

        // the log file is opened at the snapshot's entry; its writer then fails on the hidden charset name ""
        // (OutputStreamWriter(out, "")), so no text can reach it while the strings stay hidden
        assertTrue(log.isFile());
    }

    private static void snapshot(List<ActionList> entries) {
        new ExperimentSnapshot(new ConfigSource(null, null, null, 0, null, Collections.<Long>emptySet(), 0, true),
                Collections.<String, VariantInfo>emptyMap(), Collections.<String, VariantInfo>emptyMap(),
                Collections.<String, Long>emptyMap(), Collections.<Long>emptySet(), Collections.<String>emptySet(),
                entries);
    }

    @Test
    public void aGuardedCallIsSkippedWhileTheDeviceIsSwitchedOff() throws Exception {
        Config config = new ConfigProvider().get();
        Apptimize.callGuard = new CacheManager(app, config, false, true);

        ApptimizeVar.createString("guardOn", "a");
        assertTrue(VariableRegistry.getVariables().containsKey("guardOn"));

        // the server's device list (its key is hidden, "") names this install
        Apptimize.callGuard.applyState(new JSONObject().put("", new JSONArray().put(FileUtils.getId())));
        ApptimizeVar.createString("guardOff", "a");
        assertFalse(VariableRegistry.getVariables().containsKey("guardOff"));

        // the switch is kept for the next start
        assertTrue(new CacheManager(app, config, false, true).shouldSkip(ApptimizeOptions.LogLevel.INFO, "T", "x"));
    }

    @Test
    public void aSecondaryProcessHasNoCacheFileAndSkipsGuardedCalls() {
        CacheManager guard = new CacheManager(app, new ConfigProvider().get(), false, false);
        assertNull(guard.readCache());
        assertFalse(guard.writeCache("x"));
        guard.clearCache();
        assertTrue(guard.shouldSkip(ApptimizeOptions.LogLevel.DEBUG, "T", "x"));
    }

    @Test
    public void anAppWithoutActivitiesHasNoneInOtherProcesses() {
        assertFalse(Environment2.hasActivityInOtherProcess(app));
    }
}
