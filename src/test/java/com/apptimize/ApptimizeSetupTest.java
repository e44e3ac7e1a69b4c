/*
 * Robolectric tests of Apptimize.setup. A setup on the calling thread leaves a manager holding the
 * shared config and a session state. A property the readers refuse makes setup throw
 * ConfigurationException and leave no manager. A background setup started from an Activity's
 * onCreate reaches a stub dashboard. Before every test the activity manager is registered under
 * the SDK's hidden service name, and after it the library is disabled so static state does not
 * carry over.
 */
package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeSetupTest {
    /**
     * Static because Robolectric builds HostActivity itself; the test sets options before the
     * activity is created.
     */
    static ApptimizeOptions options;

    /** An app's Activity that starts the library in onCreate. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            Apptimize.setup(this, "app-key", options);
        }
    }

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
        // Runs after every test, including those whose setup threw.
        Apptimize.disable();
    }

    @Test
    public void setupLeavesTheManagerRunning() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key",
                new ApptimizeOptions().setSetupInBackground(false).setServerUrl("http://127.0.0.1:9"));
        ApptimizeImpl impl = Apptimize.manager;
        assertNotNull(impl);
        // The manager must hold the same Config object that Apptimize exposes, not an equal one.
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
            // Checked in finally so it runs even though setup throws: a refused property must
            // leave no manager behind.
            assertNull(Apptimize.manager);
        }
    }

    @Test
    public void theActivityThatCalledTheBackgroundSetupOpensTheDashboardSession() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            options = new ApptimizeOptions().setServerUrl(server.url()).setDashboardUrl(server.dashboard().url());
            final ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class);
            // Robolectric registers the activity without the process name Android gives every declared activity
            PackageInfo app = Shadows.shadowOf(host.get().getPackageManager())
                    .getInternalMutablePackageInfo(host.get().getPackageName());
            for (ActivityInfo activity : app.activities) {
                activity.processName = app.packageName;
            }
            // In one task, the worker runs the background setup only after it: the Activity has started by then
            TaskScheduler.execute(new Task() {
                @Override
                public void run() {
                    host.setup();
                }
            });
            // The test passes only if the stub dashboard reports the library within the wait.
            assertTrue(server.dashboard().awaitLibrary(10000));
        } finally {
            // Stopped in finally so a failed wait does not leave the stub server running.
            server.stop();
        }
    }
}
