package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaDataStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final HttpConfig events = new HttpConfig();
    private final Config config = new Config(events, new ConfigRequest(), new ConfigResponse(events));

    private final List<DatabaseHolder> opened = new ArrayList<DatabaseHolder>();

    private MetaDataStore open(DbType type, boolean local) {
        DatabaseHolder database = new LazyDatabaseProvider(context, type, ThreadPools.threadPool);
        opened.add(database);
        return new MetaDataStore(database, config, local);
    }

    @After
    public void closeDatabases() {
        for (DatabaseHolder database : opened) {
            database.get().close();
        }
    }

    @Test
    public void aNewStoreOverTheSameDatabaseReadsTheMetaDataBackUntilReset() throws Exception {
        ExperimentAssignment meta = ExperimentAssignment.fromJson(new JSONObject("{\"generation\": 7}"), config);
        open(DbType.META_DATA, false).set(new ConfigSource("session", "url-hash", "\"etag\"", 100L, meta,
                Collections.singleton(5L), 200L, true));

        MetaDataStore again = open(DbType.META_DATA, false);
        ConfigSource read = again.get();
        assertEquals("url-hash", read.getKey());
        assertEquals("\"etag\"", read.getTag());
        assertEquals(7, read.getNode().getGeneration());
        assertEquals(Collections.singleton(5L), read.getForcedVariants());
        assertNull(open(DbType.META_DATA, true).get());

        again.reset();
        assertNull(open(DbType.META_DATA, false).get());
    }
}
