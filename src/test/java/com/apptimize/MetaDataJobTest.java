package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Job 2: meta data served by the server is fetched and applied, and applied again at a restart with the server down. */
@RunWith(RobolectricTestRunner.class)
public class MetaDataJobTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Apptimize.disable();
    }

    private VariantInfo startAndAwait(String serverUrl) throws InterruptedException {
        Apptimize.setup(context, "app-key", new ApptimizeOptions().setSetupInBackground(false).setServerUrl(serverUrl));
        Store store = Apptimize.manager.getStore();
        for (int i = 0; i < 100 && store.getValue("color") == null; i++) {
            Thread.sleep(100);
        }
        return store.getValue("color");
    }

    @Test
    public void fetchedMetaDataIsAppliedAndAppliedAgainAfterARestartWithTheServerDown() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        StubServer server = StubServer.start(0);
        server.metaData().serve("{\"generation\": 2, \"variants\": [{\"experimentId\": 1, \"experimentName\": "
                + "\"Checkout\", \"variantId\": 11, \"variantName\": \"b\", \"alterations\": [{\"kind\": \"variable\", "
                + "\"key\": \"color\", \"type\": \"string\", \"value\": \"red\"}]}]}");
        String url = server.url();
        try {
            assertEquals("red", startAndAwait(url).getValue());
        } finally {
            server.stop();
        }
        Apptimize.disable();

        assertEquals("red", startAndAwait(url).getValue());
    }
}
