package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Properties;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeSetupTest {

    /** The SDK asks for system services under hidden (empty) names: give it the activity manager there. */
    static void serveHiddenServiceName() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setSystemService("", app.getSystemService(Context.ACTIVITY_SERVICE));
    }

    @Before
    public void setUp() {
        serveHiddenServiceName();
    }

    @After
    public void tearDown() {
        Apptimize.disable();
    }

    @Test
    public void setupLeavesTheManagerRunning() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key",
                new ApptimizeOptions().setSetupInBackground(false).setServerUrl("http://127.0.0.1:9"));
        ApptimizeImpl impl = Apptimize.manager;
        assertNotNull(impl);
        assertSame(Apptimize.config, impl.getConfig());
        assertNotNull(impl.getStore().getSessionState());
    }

    @Test(expected = ConfigurationException.class)
    public void aPropertyTheReadersRefuseThrows() {
        Properties properties = new Properties();
        properties.setProperty("no-such-key", "1");
        try {
            Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key",
                    new ApptimizeOptions().setSetupInBackground(false).setProperties(properties));
        } finally {
            assertNull(Apptimize.manager);
        }
    }
}
