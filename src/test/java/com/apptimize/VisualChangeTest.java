/*
 * Checks visual changes on a Robolectric activity. ActivityMonitor applies served ActionLists to
 * views, VisualCommandHandler previews, reverts and describes them, and BitmapCompressor shrinks
 * screenshots. Each test wires the same chain by hand: a TaskExecutor for main-thread work,
 * WindowDismissHooks over a Config, and a monitor started on the application before the activity
 * is built. View changes are read only after the main looper is idled.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisualChangeTest {
    public static class ScreenActivity extends Activity {
        /**
         * Set in onCreate; the tests target this view and read its text back.
         */
        TextView label;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // The root holds only the label, so the label's index in it is 0.
            FrameLayout root = new FrameLayout(this);
            label = new TextView(this);
            label.setText("Hello");
            root.addView(label);
            setContentView(root);
        }
    }

    /** The served path of a view: the activity's root element, then one element per view from the decor view down. */
    private static List<Condition> pathOf(Activity activity, View view) {
        List<Condition> path = new ArrayList<Condition>();
        // Climbs while the parent is a View, so the walk ends at the decor view, whose parent is
        // not a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // The index among the parent's children, or null when the parent is not a ViewGroup.
            Integer position = v.getParent() instanceof ViewGroup ? ((ViewGroup) v.getParent()).indexOfChild(v) : null;
            // Inserting at the front turns the upward walk into a top-down path that ends with the
            // view itself.
            path.add(0, ElementFactory.create(v.getClass(), "", position));
        }
        // The activity's element goes first, ahead of the decor view's.
        path.add(0, ConditionFactory.create("", activity.getClass(), null));
        return path;
    }

    @Test
    public void servedTextShowsOnTheActivityAndGoesWhenTheChangeEnds() {
        TaskExecutor mainThread = new TaskExecutor();
        HttpConfig events = new HttpConfig();
        WindowDismissHooks windows = new WindowDismissHooks(mainThread, new Config(events, null, new ConfigResponse(events)));
        ActivityMonitor monitor = new ActivityMonitor(new BindingFactory(new PropertyReader(), mainThread), windows);
        // Started on the application before the activity is built, so the activity is created
        // while the monitor runs.
        monitor.start(RuntimeEnvironment.getApplication());
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();

        ActionList change = new ActionList(Collections.singletonList(new Attribute("Bonjour", "text")),
                pathOf(activity, activity.label));
        // One change: set the text attribute to Bonjour on the view at the label's path.
        monitor.update(Collections.singletonList(change));
        // Idling runs whatever the update posted to the main looper before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bonjour", activity.label.getText().toString());

        // An empty list ends the change, and the label returns to its own text, Hello.
        monitor.update(Collections.<ActionList>emptyList());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", activity.label.getText().toString());
    }

    @Test
    public void dashboardPreviewAndRevertOfAChange() throws Exception {
        TaskExecutor mainThread = new TaskExecutor();
        HttpConfig events = new HttpConfig();
        WindowDismissHooks windows = new WindowDismissHooks(mainThread, new Config(events, null, new ConfigResponse(events)));
        ActivityMonitor monitor = new ActivityMonitor(new BindingFactory(new PropertyReader(), mainThread), windows);
        monitor.start(RuntimeEnvironment.getApplication());
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        CommandHandler handler = new VisualCommandHandler(monitor, null, mainThread);
        // The message carries the change, in the JSON form that ActionList.toJson gives, under the
        // key change.
        JSONObject message = new JSONObject().put("change", new ActionList(Collections.singletonList(
                new Attribute("Preview", "text")), pathOf(activity, activity.label)).toJson());

        handler.previewChange(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Preview", activity.label.getText().toString());
        // Revert gets a fresh copy parsed from the message text, so it must find the change by
        // content, not by the object that preview saw.
        handler.revertChange(new JSONObject(message.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", activity.label.getText().toString());
    }

    @Test
    public void describingAStartedActivityWithATextViewGivesItsViewTree() throws Exception {
        TaskExecutor mainThread = new TaskExecutor();
        HttpConfig events = new HttpConfig();
        WindowDismissHooks windows = new WindowDismissHooks(mainThread, new Config(events, null, new ConfigResponse(events)));
        ActivityMonitor monitor = new ActivityMonitor(new BindingFactory(new PropertyReader(), mainThread), windows);
        monitor.start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(ScreenActivity.class).setup();

        // With one activity started, the description holds a single entry under views.
        JSONObject screen = new VisualCommandHandler(monitor, null, mainThread).describeScreen(false);
        assertEquals(1, screen.getJSONArray("views").length());
    }

    @Test
    public void screenshotEncodesToJpegWithinTheBound() {
        Bitmap screen = Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888);
        // A 1400 by 1000 bitmap comes out as 700 by 500: both sides are halved, keeping the 7:5
        // shape.
        EncodedImage image = new BitmapCompressor().encode(screen, false);
        assertTrue(image.jpeg.size() > 0);
        assertEquals(700, image.bounds.width());
        assertEquals(500, image.bounds.height());
    }
}
