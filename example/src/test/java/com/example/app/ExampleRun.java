/*
 * Runs the example app end to end under Robolectric against a local StubServer. The test fills the
 * shared static options before host.setup(), because Robolectric creates HostActivity itself and
 * its onCreate reads them to start the library. onCreate registers a listener that opens the
 * processed latch; the test then pumps the main looper until that happens. After that it asks the
 * library for a code-block test, a dynamic variable, feature flags, an attribute and test infos,
 * tracks one event, and prints every upload the server received.
 */
package com.example.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeScope;
import com.apptimize.ExperimentKey;

import stubs.StubServer;

/**
 * The README's example: a tiny app (an Activity under Robolectric) starts the library against the stand-in server
 * on 127.0.0.1, serving example/metadata.json, and prints what the library answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Static because the activity instance is built by Robolectric and can't take constructor
     * arguments; run() must assign it before host.setup() triggers onCreate.
     */
    static ApptimizeOptions options;
    /**
     * Only the first processed callback matters: once the count is zero, later countDown calls
     * change nothing.
     */
    static final CountDownLatch processed = new CountDownLatch(1);

    /** The app: starts the library in onCreate, as an app would. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            // The library asks for the activity manager under a hidden (empty) service name: serve it there.
            Shadows.shadowOf(getApplication()).setSystemService("", getSystemService(Context.ACTIVITY_SERVICE));
            Apptimize.setup(this, "example-app-key", options);
            // Registered right after setup; with setup in the foreground, the listener exists
            // before the first apply is delivered.
            Apptimize.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
                @Override public void onExperimentsProcessed() { processed.countDown(); }
            });
        }
    }

    /** A code-block test: the library runs the method its enrolled variant names. */
    public static class CheckoutTest extends ApptimizeTest {
        String ran;
        @Override public void baseline() { ran = "baseline"; }
        public void variant1() { ran = "variant1"; }
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            server.metaData().serve(new String(Files.readAllBytes(Paths.get("example/metadata.json")),
                    StandardCharsets.UTF_8));
            // Set up in onCreate's thread, so that the listener added next is there for the first apply.
            options = new ApptimizeOptions().setSetupInBackground(false).setServerUrl(server.url())
                    .setDashboardUrl(server.dashboard().url());
            ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class);
            // Robolectric registers the activity without the process name Android gives every declared activity.
            PackageInfo app = Shadows.shadowOf(host.get().getPackageManager())
                    .getInternalMutablePackageInfo(host.get().getPackageName());
            // Gives every declared activity the package's process name, so that the library's
            // comparison of each activity's process with the application's process finds no
            // activity in another process.
            for (ActivityInfo activity : app.activities) {
                activity.processName = app.packageName;
            }
            host.setup();
            // The listener is called on the main thread: run its looper, as Android would, until the first apply.
            long deadline = System.currentTimeMillis() + 15000;
            while (!processed.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("server: " + server.url() + ", meta data applied: " + (processed.getCount() == 0));

            CheckoutTest checkout = new CheckoutTest();
            // runTest calls the method of the enrolled variant on checkout; ran stays null if
            // neither baseline nor variant1 runs.
            Apptimize.runTest("checkout_test", checkout);
            System.out.println("code-block test checkout_test ran: " + checkout.ran);
            System.out.println("dynamic variable price_label: " + ApptimizeVar.createString("price_label", "4.99").value());
            System.out.println("feature flags: new_checkout " + Apptimize.getFlagValue("new_checkout")
                    + ", adult_offer " + Apptimize.getFlagValue("adult_offer"));
            Apptimize.setAttribute(AttributeScope.DEFAULT, "age", 30);
            // A fixed pause, not a synchronization, that lets the attribute change take effect
            // before the flag is read again.
            Thread.sleep(500);
            System.out.println("after setAttribute(age, 30): attribute " + Apptimize.getAttribute("age")
                    + ", feature flag adult_offer " + Apptimize.getFlagValue("adult_offer"));
            for (Map.Entry<String, ApptimizeTestInfo> info : Apptimize.getTestInfos().entrySet()) {
                System.out.println("test info " + info.getKey() + ": variant " + info.getValue().getEnrolledVariantName()
                        + ", participated " + info.getValue().userHasParticipated());
            }
            Apptimize.trackEvent("purchase", ExperimentKey.EVENT, Collections.<String, Object>singletonMap("price", 4.99));
            // Polls every 100 ms, for up to 15 s, until some received body contains the text
            // "purchase".
            deadline = System.currentTimeMillis() + 15000;
            while (!server.results().received().toString().contains("purchase") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            for (String body : server.results().received()) {
                JSONArray upload = new JSONArray(body);
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < upload.length(); i++) {
                    JSONObject item = upload.getJSONObject(i);
                    // Items that hold the log array are shown by their line count; other items
                    // print kind/name and then params, with missing fields printed as empty.
                    items.append(item.has("") ? " log(" + item.getJSONArray("").length() + " lines)"
                            : " " + item.optString("kind") + "/" + item.optString("name", "") + item.optString("params", ""));
                }
                System.out.println("server received an upload:" + items);
            }
        } finally {
            // In finally, so the server stops even when reading the file or waiting throws.
            server.stop();
        }
    }
}
