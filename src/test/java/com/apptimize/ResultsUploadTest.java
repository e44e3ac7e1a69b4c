/*
 * Drives a stub server end to end. It serves meta data that enrolls the device in experiment 7,
 * variant 71, cycle 2, and it refuses result uploads at first. The test tracks values, a user id
 * and an event through ApptimizeImpl, then lets uploads through. It checks that the received
 * upload sums and overrides the values and still carries the events from the refused round.
 * awaitUpload polls the server's refused or received bodies; current and events read the two parts
 * of an upload body, where element 0 holds the results and later elements are event records.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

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

import stubs.StubServer;

/** What the app tracks through ApptimizeImpl adds up in the enrolled experiment's results on the server. */
@RunWith(RobolectricTestRunner.class)
public class ResultsUploadTest {
    private StubServer server;

    @After
    public void tearDown() {
        Apptimize.disable();
        server.stop();
    }

    @Test
    public void trackedValuesAddUpInTheResultsAndARefusedUploadIsSentAgain() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        server = StubServer.start(0);
        server.metaData().serve("{\"generation\": 1, \"uploadUrls\": [\"results\"], \"variants\": [{\"experimentId\": 7,"
                + " \"experimentName\": \"e7\", \"variantId\": 71, \"variantName\": \"v71\", \"cycle\": 2}]}");
        server.results().refuse(1000);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions().setServerUrl(server.url()));
        awaitUpload(true, null); // the enrolled experiment has its results
        ApptimizeImpl impl = Apptimize.manager;

        // Two puts under one key add up: 2.5 + 1.5 gives the 4 checked below.
        impl.putDouble("score", 2.5);
        impl.putDouble("score", 1.5);
        // Overrides keep only the last value: 7 then 3 leaves 3.
        impl.putDoubleOverride("level", 7);
        impl.putDoubleOverride("level", 3);
        impl.setUserId("user-42");
        awaitUpload(true, "user-42"); // refused, they go up again with the next upload
        // From here the results endpoint accepts, so the next upload is looked for among the
        // received bodies.
        server.results().refuse(0);
        impl.trackEvent("purchase", ExperimentKey.EVENT, Collections.<String, Object>singletonMap("price", 9.5));

        JSONArray upload = awaitUpload(false, "purchase");
        JSONObject result = current(upload).getJSONObject(0);
        assertEquals(7, result.getLong("experimentId"));
        assertEquals(71, result.getLong("variantId"));
        assertEquals(2, result.getInt("cycle"));
        assertEquals(4, result.getJSONObject("values").getDouble("score"), 0);
        assertEquals(3, result.getJSONObject("values").getDouble("level"), 0);
        // Every put and the user id also appear as events, in call order; the ones from the
        // refused round are present because they were sent again.
        assertEquals("[score, score, level, level, user-42, purchase]", events(upload).toString());
        // Index 0 is the results object, so event records start at 1.
        for (int i = 1; i < upload.length(); i++) {
            if ("purchase".equals(upload.getJSONObject(i).optString("name"))) {
                assertEquals(9.5, upload.getJSONObject(i).getJSONObject("params").getJSONObject("data").getDouble("price"), 0);
            }
        }
    }

    /** The first upload, refused or accepted, that carries the named event or, for null, any experiment's results. */
    private JSONArray awaitUpload(boolean refused, String event) throws Exception {
        // Polls every 50 ms for up to 20 seconds, rescanning every body each round, and fails with
        // an AssertionError if none matches.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            for (String body : refused ? server.results().refused() : server.results().received()) {
                JSONArray upload = new JSONArray(body);
                // With event null, any upload whose current results are non-empty counts;
                // otherwise the named event must be among the event records.
                if (event == null ? current(upload).length() > 0 : events(upload).contains(event)) {
                    return upload;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no upload carries " + event);
    }

    private static JSONArray current(JSONArray upload) throws Exception {
        return upload.getJSONObject(0).getJSONObject("results").getJSONArray("current");
    }

    /**
     * Collects the names of records whose kind is event, in upload order; records of any other
     * kind are skipped.
     */
    private static List<String> events(JSONArray upload) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 1; i < upload.length(); i++) {
            if ("event".equals(upload.getJSONObject(i).optString("kind"))) {
                names.add(upload.getJSONObject(i).getString("name"));
            }
        }
        return names;
    }
}
