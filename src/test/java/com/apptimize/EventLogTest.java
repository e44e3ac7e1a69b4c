/*
 * Exercises EventLog with a real ResultsUploader posting to a stub server. Entries are logged,
 * taken as a pending batch and posted, and they leave the log only when acknowledge is called with
 * the accepted connection. The tests also check that entries and a CrashReporter crash entry are
 * read back by a new EventLog on the same context. They check too that entries logged while the
 * hub is disabled are held, then come out first once it is enabled. The track helper waits on the
 * log's owner so each logged event has been added before pending entries are read.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The event log and the uploader: what the upload rests on (kept until acknowledged, on disk, hub off). */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private StubServer server;
    private Config config;
    private ResultsUploader uploader;
    private EventLog log;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        HttpConfig events = new HttpConfig();
        config = new Config(events, new ConfigRequest(), new ConfigResponse(events));
        config.getRequest().setServerUrl(server.url());
        // The hub starts enabled so logged entries become pending at once; the last test turns it
        // off.
        config.getHub().setEnabled(true);
        uploader = new ResultsUploader(config);
        log = newLog();
    }

    @After
    public void tearDown() {
        uploader.stop();
        server.stop();
    }

    private EventLog newLog() {
        // A new EventLog on the same application context reads what an earlier one left behind,
        // which the crash test relies on.
        return new EventLog(config, RuntimeEnvironment.getApplication(), uploader);
    }

    private void track(String name) throws InterruptedException {
        log.logEvent(name, ExperimentKey.EVENT, Collections.<String, Object>singletonMap("value", 1.5));
        final CountDownLatch added = new CountDownLatch(1);
        // The helper relies on owner running tasks in the order they were queued: once this marker
        // task has run, the logEvent queued before it has been added.
        log.owner.execute(new Task() {
            @Override
            public void run() {
                added.countDown();
            }
        });
        assertTrue(added.await(5, TimeUnit.SECONDS));
    }

    private static List<String> names(List<?> entries) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object entry : entries) {
            String name = ((JSONObject) entry).optString("name");
            // Entries with no name are skipped, so only named events are compared.
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private HttpURLConnection upload(List<?> entries) {
        // Everything but the entries is empty, so the batch is the only data in the body; a null
        // return is how a refused post shows, as the first test checks.
        return uploader.post(Collections.singletonList("results"), null,
                new ResultsV3(new HashMap<Long, ExperimentResult>(), new ArrayList<ExperimentResult>(), 0),
                new HashMap<String, Object>(), new HashMap<String, Object>(), 1, entries, null);
    }

    @Test
    public void aRefusedBatchIsKeptAndOnlyAnAcknowledgedOneLeaves() throws Exception {
        track("first");
        // refuse(1) makes the stub turn down one post, so upload returns null, and with no
        // acknowledge the entry stays pending.
        server.results().refuse(1);
        assertNull(upload(log.takePending()));
        assertTrue(log.hasPending());

        // Taking pending again returns the kept "first" entry; "after" is tracked once this batch
        // is taken, so it stays outside it.
        List<?> batch = log.takePending();
        track("after");
        HttpURLConnection accepted = upload(batch);
        assertNotNull(accepted);
        // Acknowledging removes only the entries of this batch, which leaves "after" as the sole
        // pending name.
        log.acknowledge(batch, accepted);

        assertEquals(Collections.singletonList("after"), names(log.takePending()));
        // The checked body opens with an entry whose kind is results, followed by the event, whose
        // map value 1.5 sits under params.data.
        JSONArray body = new JSONArray(server.results().received().get(0));
        assertEquals("results", body.getJSONObject(0).getString("kind"));
        assertEquals("first", body.getJSONObject(1).getString("name"));
        assertEquals(1.5, body.getJSONObject(1).getJSONObject("params").getJSONObject("data").getDouble("value"), 0);
    }

    @Test
    public void entriesAndACrashReportOutliveTheProcess() throws Exception {
        track("before-crash");
        // Calling uncaughtException directly records an entry named crash in the log, which the
        // next log must read back together with the earlier event.
        new CrashReporter(log).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        List<String> restored = names(newLog().takePending());
        assertTrue(restored.toString(), restored.containsAll(java.util.Arrays.asList("before-crash", "crash")));
    }

    @Test
    public void entriesMadeWhileTheHubIsOffWaitForIt() throws Exception {
        // With the hub off, logged events are held outside the pending list, so hasPending reads
        // false.
        config.getHub().setEnabled(false);
        track("early");
        assertFalse(log.hasPending());

        config.getHub().setEnabled(true);
        track("later");
        List<String> pending = names(log.takePending());
        // The held entry is released ahead of the later one, so logging order is kept.
        assertEquals("early", pending.get(0));
        assertEquals("later", pending.get(1));
    }
}
