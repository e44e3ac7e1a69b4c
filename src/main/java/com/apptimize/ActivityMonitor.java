/*
 * Forwards the app's lifecycle callbacks to an ActivityLifecycleListener. It creates or refreshes
 * a ViewBinding for each started activity and each shown dialog or popup, keyed by that object.
 * The served action lists, replaced on each snapshot change, and the dashboard's previewed ones
 * are joined on the executor into one BindingSnapshot, which every binding then applies. The
 * served list also serves as the lock for previewed.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Follows the app's activities (and their dialogs and popups) and keeps the served visual changes bound to the
 * views of the started ones; a new snapshot of the meta data re-binds them.
 */
class ActivityMonitor implements Application.ActivityLifecycleCallbacks, Listener, DismissListener {
    private static final String TAG = ActivityMonitor.class.getSimpleName();

    private final ActivityListener listener = new ActivityLifecycleListener(this);
    private final BindingFactory factory;
    private final TaskExecutor executor;
    /**
     * Keys are activities or window objects; entries are removed when their activity is destroyed
     * or their window dismissed.
     */
    private final KeyedCache<Object> bindings = new KeyedCache<Object>(true);
    private final List<ActionList> served = new ArrayList<ActionList>();
    private final List<ActionList> previewed = new ArrayList<ActionList>();
    /**
     * Replaced only inside the runnable that refresh posts, never under the served lock.
     */
    private BindingSnapshot snapshot = BindingSnapshot.empty();
    /**
     * Cleared when this activity stops, which stops onWindowShown from binding while no started
     * activity is tracked.
     */
    private Activity current;

    ActivityMonitor(BindingFactory factory, WindowDismissHooks windows) {
        this.factory = factory;
        this.executor = factory.getTaskExecutor();
        windows.addListener(this);
    }

    void start(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    Activity getCurrentActivity() {
        return current;
    }

    void handleActivityStarted(Activity activity) {
        current = activity;
        // A null source marks an activity binding, which the root view of the activity builds.
        bind(activity, Flags.getRootView(activity), null);
    }

    void handleActivityResumed(Activity activity) {
        current = activity;
        // Resuming only refreshes and re-applies an existing binding; it never creates one.
        ViewBinding binding = bindings.getResponse(activity);
        if (binding != null) {
            binding.updateStore(snapshot);
            binding.apply(true, new HashSet<BindingNode>());
        }
    }

    private void bind(Object key, View view, BindingSource source) {
        ViewBinding binding = bindings.getResponse(key);
        if (binding == null) {
            // The key is cast to Activity only when source is null, which only
            // handleActivityStarted passes.
            binding = source == null ? ViewBinding.forActivity((Activity) key, snapshot, factory)
                    : ViewBinding.forView(source, current, view, snapshot, factory);
            bindings.putResponse(key, binding);
        } else {
            binding.updateStore(snapshot);
        }
        binding.apply(true, new HashSet<BindingNode>());
    }

    /** Replaces the served changes (the action lists of the applied meta data) and re-binds every screen. */
    void update(List<ActionList> lists) {
        // Guards previewed as well, so refresh reads a consistent pair of lists.
        synchronized (served) {
            served.clear();
            served.addAll(lists);
        }
        refresh();
    }

    /** Adds (or, with add false, removes) a change the dashboard previews on top of the served ones. */
    void preview(ActionList change, boolean add) {
        synchronized (served) {
            if (add) {
                previewed.add(change);
            } else {
                // Iterates over a copy so that removal is safe, and removes every previewed entry
                // equal to the change, duplicates included.
                for (ActionList shown : new ArrayList<ActionList>(previewed)) {
                    if (sameChange(shown, change)) {
                        previewed.remove(shown);
                    }
                }
            }
        }
        refresh();
    }

    private static boolean sameChange(ActionList a, ActionList b) {
        try {
            // Equality is by JSON text, so separately built lists with the same content match; a
            // serialization error counts as different.
            return a.toJson().toString().equals(b.toJson().toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /** Replaces every previewed change. */
    void previewAll(List<ActionList> changes) {
        synchronized (served) {
            previewed.clear();
            previewed.addAll(changes);
        }
        refresh();
    }

    List<ActionList> getPreviewed() {
        synchronized (served) {
            return new ArrayList<ActionList>(previewed);
        }
    }

    /** Re-resolves every bound screen against the current changes, on the main thread. */
    void refresh() {
        // The lists are copied under the lock, served first and then previewed, and the copy alone
        // goes to the posted runnable.
        final List<ActionList> all = new ArrayList<ActionList>();
        synchronized (served) {
            all.addAll(served);
            all.addAll(previewed);
        }
        executor.post(new Runnable() {
            @Override
            public void run() {
                snapshot = BindingSnapshot.of(all, all.size());
                for (ViewBinding binding : bindings.allResponses()) {
                    binding.updateStore(snapshot);
                    binding.apply(true, new HashSet<BindingNode>());
                }
            }
        });
    }

    /** The view trees of the current activity and its windows, for the dashboard (main thread). */
    JSONArray describeScreen() throws JSONException {
        JSONArray trees = new JSONArray();
        // The keys are copied so that bindings can change during the loop; only the current
        // activity and all windows are described.
        for (Object key : new ArrayList<Object>(bindings.keys())) {
            ViewBinding binding = bindings.getResponse(key);
            if (binding != null && (key == current || !(key instanceof Activity))) {
                trees.put(binding.toJson());
            }
        }
        return trees;
    }

    @Override
    public void onWindowShown(final Object window) {
        // Dialogs contribute their decor view and popups their content view; any other window
        // object is ignored.
        View view = window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView()
                : window instanceof PopupWindow ? ((PopupWindow) window).getContentView() : null;
        if (view == null || current == null) {
            return;
        }
        bind(window, view, new BindingSource() {
            @Override
            public Object getTarget() {
                return window;
            }
        });
    }

    @Override
    public void onWindowDismissed(Object window) {
        bindings.remove(window);
    }

    @Override
    public void fire() {
        refresh();
    }

    @Override
    public void onSnapshotChanged(ExperimentSnapshot from, ExperimentSnapshot to) {
        // A null snapshot clears the served changes and leaves the previewed ones.
        update(to == null ? new ArrayList<ActionList>() : to.getEntries());
    }

    @Override
    public void onResultsPublished(boolean changed, ResultsV3 results) {
        Logger.verbose(TAG, "results published; the views follow snapshots only");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
        listener.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        listener.onActivityStopped(activity);
        // Compared first, since a newer activity may already have started. When A opens B, B
        // starts before A stops, so current stays B.
        if (activity == current) {
            current = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        listener.onActivitySaveInstanceState(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        listener.onActivityDestroyed(activity);
        bindings.remove(activity);
    }
}
