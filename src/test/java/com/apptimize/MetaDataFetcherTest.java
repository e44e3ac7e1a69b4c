/*
 * Runs MetaDataFetcher against a stub server, with deliver overridden to record the generation,
 * URL hash and etag of each parsed document. The tests show that a document is handed on only when
 * its etag changes. A document that fails to parse is reported as a PARSE_ERROR event on the
 * config's events at every fetch and is never handed on.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MetaDataFetcherTest {
    private StubServer server;
    private Config config;
    private final List<String> handedOn = new ArrayList<String>();
    private MetaDataFetcher fetcher;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        HttpConfig events = new HttpConfig();
        config = new Config(events, new ConfigRequest(), new ConfigResponse(events));
        config.getRequest().setServerUrl(server.url());
        // Each delivery is recorded as "generation urlHash etag", which the test splits on spaces.
        fetcher = new MetaDataFetcher(null, config, "app-key") {
            @Override
            void deliver(ExperimentAssignment assignment, String urlHash, String etag) {
                handedOn.add(assignment.getGeneration() + " " + urlHash + " " + etag);
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void handsOnTheDocumentOnlyWhenItsEtagChanged() {
        server.metaData().serve("{\"generation\": 3}");
        fetcher.fetch();
        // The second fetch sees an unchanged etag, so nothing new is handed on.
        fetcher.fetch();
        assertEquals(1, handedOn.size());
        // New content yields a new etag, while the URL and therefore its hash stay the same, as
        // the last two checks show.
        server.metaData().serve("{\"generation\": 4}");
        fetcher.fetch();

        assertEquals(2, handedOn.size());
        String[] first = handedOn.get(0).split(" ");
        String[] second = handedOn.get(1).split(" ");
        assertEquals("3", first[0]);
        assertEquals("4", second[0]);
        assertEquals(first[1], second[1]);
        assertFalse(first[2].equals(second[2]));
    }

    @Test
    public void aDocumentThatCannotBeParsedIsReportedAndFetchedAgain() throws Exception {
        server.metaData().serve("{\"experiments\": []}");
        fetcher.fetch();
        // A document without a generation fails to parse, so deliver is never called.
        assertTrue(handedOn.isEmpty());
        List<JSONObject> events = config.getEvents().drainEvents();
        assertEquals(EventType.PARSE_ERROR.name(), events.get(0).getString("type"));

        // A failed parse is not remembered: the next fetch tries again and reports again.
        fetcher.fetch();
        assertEquals(EventType.PARSE_ERROR.name(), config.getEvents().drainEvents().get(0).getString("type"));
    }
}
