/*
 * Sets up a main-process ProcessHub through ApptimizeService and registers the created service's
 * binder with Robolectric. Other ProcessHubs in the same test then bind to it as clients. The
 * tests check the lock the service arbitrates. acquire answers through a listener, with
 * onForeground when granted and onBackground when refused. A lock held by one client is refused to
 * another until it is released. A message with what 6 sent to the service disables a client.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The hub for the main process; each bound client gets a hub of its own.
     */
    private final ProcessHub main = new ProcessHub();
    private Messenger service;

    @Before
    public void startMainProcess() {
        // Robolectric drops what an earlier test's SDK posted to the main looper; the scheduler's handler queue runs here.
        TaskScheduler.postWithTimeout(new Task() {
            @Override
            public void run() {
            }
        }, 5000);
        // The app declares an activity in a second process, so the main process serves the others.
        ActivityInfo remote = new ActivityInfo();
        remote.name = "com.example.RemoteActivity";
        remote.packageName = app.getPackageName();
        remote.processName = app.getPackageName() + ":remote";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(remote);
        // true starts this hub as the main process; bindClient passes false to start a client.
        ApptimizeService.start(main, app, new HttpConfig(), true);
        ApptimizeService created = Robolectric.buildService(ApptimizeService.class).create().get();
        service = created.messenger;
        // Robolectric hands this binder to any bindService for the component, so clients reach the
        // created service's messenger.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ApptimizeService.class), created.onBind(new Intent()));
    }

    private ProcessSyncClient bindClient() {
        ProcessHub other = new ProcessHub();
        ApptimizeService.start(other, app, new HttpConfig(), false);
        // Idling the main looper delivers the bind before the hub's host is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ProcessSyncClient) other.getHost();
    }

    private static class Lock implements ProcessSyncClient.Listener {
        final CountDownLatch answered = new CountDownLatch(1);
        /**
         * volatile, and set before the countdown, so the reader after await sees whether the lock
         * was granted.
         */
        volatile boolean granted;

        public void onForeground() {
            granted = true;
            answered.countDown();
        }

        public void onBackground() {
            answered.countDown();
        }

        /**
         * Waits up to 5 seconds, failing the test if no answer came, then reports whether the lock
         * was granted.
         */
        boolean await() throws InterruptedException {
            assertTrue(answered.await(5, TimeUnit.SECONDS));
            return granted;
        }
    }

    @Test
    public void clientBoundThroughServiceIsServedAndStoppedByMainProcess() throws Exception {
        ProcessSyncClient client = bindClient();
        // Asked before the registration is acknowledged: it waits, then goes out and is answered.
        Lock lock = new Lock();
        client.acquire(7, lock);
        assertTrue(lock.await());

        Message stop = Message.obtain();
        // Sent straight to the service's messenger; the loop then polls client.disabled up to 100
        // times at 20 ms, about 2 seconds.
        stop.what = 6;
        service.send(stop);
        for (int i = 0; i < 100 && !client.disabled; i++) {
            Thread.sleep(20);
        }
        assertTrue(client.disabled);
    }

    @Test
    public void lockIsDeniedWhileHeldAndGrantedAfterRelease() throws Exception {
        ProcessSyncClient first = bindClient();
        ProcessSyncClient second = bindClient();
        Lock held = new Lock();
        first.acquire(1, held);
        assertTrue(held.await());
        Lock denied = new Lock();
        second.acquire(2, denied);
        // Although the ids differ, second is refused while first holds the lock; release(1) with
        // first's id frees it for second.
        assertEquals(false, denied.await());
        first.release(1);
        Lock granted = new Lock();
        second.acquire(2, granted);
        assertTrue(granted.await());
    }
}
