/*
 * Binds a view to a condition and a resolved snapshot, and keeps one tracker node for that view.
 * Each of the three factories builds a condition from a class or classes, and forObject also adds
 * a position. The constructor first checks the factory's executor state, resolves the given
 * snapshot against the condition, then creates the tracker and refreshes it. Later updates resolve
 * a new snapshot again and refresh the tracker. Collection, JSON output and apply are all passed
 * on to the tracker.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding implements BindingNode {
  private static final String TAG = ViewBinding.class.getSimpleName();
  private static final String[] STRINGS;
  public final ViewNode tracker;

  /**
   * Always holds a snapshot already resolved against context, not the raw one passed in.
   */
  private BindingSnapshot store;
  private Condition context;

  static {
    String[] strings = new String[3];
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    STRINGS = strings;
  }

  // Removes the XOR mask from an entry of the string table
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 49;
          break;
        case 1:
          mask = 13;
          break;
        case 2:
          mask = 49;
          break;
        case 3:
          mask = 9;
          break;
        default:
          mask = 86;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    return new String(chars).intern();
  }

  private ViewBinding(Condition context, View view, BindingSnapshot store, BindingFactory factory) {
    // Runs before any field is set, so a failing check leaves no partly built binding.
    factory.getTaskExecutor().checkState();

    // Must be set before resolveStore, which reads the condition through getContext().
    this.context = context;
    this.store = resolveStore(store);
    // The tracker is given this binding while the constructor is still running, after context and
    // store are set.
    tracker = factory.createBinding(view, this, null);
    tracker.refresh();
  }

  public static ViewBinding forActivity(Activity activity, BindingSnapshot store, BindingFactory factory) {
    // The condition is built from the activity class alone, with null in its second class slot.
    Condition context = ConditionFactory.create(STRINGS[1], activity.getClass(), null);
    return new ViewBinding(context, Flags.getRootView(activity), store, factory);
  }

  public static ViewBinding forView(BindingSource provider, Activity activity, View view, BindingSnapshot baseStore, BindingFactory factory) {
    Condition context = ConditionFactory.create(STRINGS[0], provider.getTarget().getClass(), activity.getClass());
    return new ViewBinding(context, view, baseStore, factory);
  }

  public static ViewBinding forObject(Object object, View view, Integer position, BindingSnapshot baseStore, BindingFactory factory) {
    Condition context = ConditionFactory.create(STRINGS[2],
        object.getClass(),
        null,
        position
    );

    ViewBinding binding = new ViewBinding(context, view, baseStore, factory);
    // Only bindings made by forObject freeze their tracker right after its first refresh.
    binding.tracker.freeze();

    return binding;
  }

  private BindingSnapshot resolveStore(BindingSnapshot store) {
    // Each call passes a new NullValueProvider for resolving against the current condition.
    return store.resolve(getContext(), new NullValueProvider());
  }

  @Override
  public BindingSnapshot getSnapshot() {
    return store;
  }

  @Override
  public void collectInto(Set<BindingNode> nodes) {
    // Adds the tracker itself, then lets the tracker add its own nodes to the same set.
    nodes.add(tracker);
    tracker.collectInto(nodes);
  }

  @Override
  public JSONObject toJson() throws JSONException {
    return buildJson();
  }

  private JSONObject buildJson() throws JSONException {
    return tracker.toJson();
  }

  @Override
  public List<Condition> getConditions() {
    // A new single-element list is built on every call, so callers may change it.
    List<Condition> values = new ArrayList<Condition>();
    values.add(getContext());
    return values;
  }

  private Condition getContext() {
    return context;
  }

  public void updateContext(Condition context, BindingSnapshot store) {
    // The new condition is set before updateStore so that the snapshot is resolved against it.
    this.context = context;
    updateStore(store);
  }

  @Override public void apply(boolean ready, Set<BindingNode> nodes) {
    // The ready argument is ignored and the tracker always gets true.
    tracker.apply(true, nodes);
  }

  public void updateStore(BindingSnapshot store) {
    this.store = this.resolveStore(store);
    // Refreshing after resolving lets the tracker see the new snapshot.
    tracker.refresh();
  }
}
