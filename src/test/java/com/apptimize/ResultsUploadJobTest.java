package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Job 6: what the app tracks through ApptimizeImpl reaches the server; a refused upload is sent again. */
@RunWith(RobolectricTestRunner.class)
public class ResultsUploadJobTest {
    private StubServer server;

    @After
    public void tearDown() {
        Apptimize.disable();
        server.stop();
    }

    @Test
    public void trackedEventsAndValuesReachTheServerAndARefusedUploadIsSentAgain() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        server = StubServer.start(0);
        server.metaData().serve("{\"generation\": 1, \"uploadUrls\": [\"results\"]}");
        server.results().refuse(1);
        ApptimizeOptions options = new ApptimizeOptions();
        options.setServerUrl(server.url());
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", options);
        long deadline = System.currentTimeMillis() + 10000;
        while ((Apptimize.manager == null || Apptimize.manager.getStore().d() == null)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        ApptimizeImpl impl = Apptimize.manager;
        assertNotNull(impl);

        impl.trackEvent("purchase", ExperimentKey.EVENT, Collections.<String, Object>singletonMap("price", 9.5));
        impl.putDouble("score", 2.5);
        impl.putDoubleOverride("level", 7);
        impl.setUserId("user-1");
        while (server.results().refused() == 0 && System.currentTimeMillis() < deadline + 10000) {
            Thread.sleep(50);
        }
        impl.trackEvent("after-refusal", ExperimentKey.EVENT, Collections.<String, Object>emptyMap());

        List<String> received = server.results().awaitReceived(1, 15000);
        assertEquals(1, server.results().refused());
        String all = received.toString();
        for (String tracked : new String[] {"purchase", "9.5", "score", "2.5", "level", "user-1", "after-refusal"}) {
            assertTrue(tracked + " in " + all, all.contains(tracked));
        }
    }
}
