/*
 * Mirrors one weakly held Android View as a node in a binding tree, pairing it with a BindingNode
 * state and its position among its parent's children. Refreshing resolves the state's snapshot
 * against this view and the shared values map, refreshes child binders, dispatches each binding's
 * action and attaches a layout listener. The same values map feeds snapshot resolution, the JSON
 * description built by toJson and the writes applyPendingValues makes back onto the view.
 * initialize refreshes before collecting children, so that first refresh reaches no child binders.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinder implements ViewNode {

    final static String TAG = ViewBinder.class.getSimpleName();

    static final String[] strings;
    /**
     * Builds the 26-entry string table once at class load, filling slots in index order through
     * decode; the rest of the class reads entries only by index.
     */
    static
    {
        String[] stringArray = new String[26];
        int i = 0;

        // [0]
        stringArray[i++] = decode("");

        // [1]
        stringArray[i++] = decode("");

        // [2]
        stringArray[i++] = decode("");

        // [3]
        stringArray[i++] = decode("");

        // [4]
        stringArray[i++] = decode("");

        // [5]
        stringArray[i++] = decode("");

        // [6]
        stringArray[i++] = decode("");

        // [7]
        stringArray[i++] = decode("");

        // [8]
        stringArray[i++] = decode("");

        // [9]
        stringArray[i++] = decode("");

        // [10]
        stringArray[i++] = decode("");

        // [11]
        stringArray[i++] = decode("");

        // [12]
        stringArray[i++] = decode("");

        // [13]
        stringArray[i++] = decode("");

        // [14]
        stringArray[i++] = decode("");

        // [15]
        stringArray[i++] = decode("");

        // [16]
        stringArray[i++] = decode("");

        // [17]
        stringArray[i++] = decode("");

        // [18]
        stringArray[i++] = decode("");

        // [19]
        stringArray[i++] = decode("");

        // [20]
        stringArray[i++] = decode("");

        // [21]
        stringArray[i++] = decode("");

        // [22]
        stringArray[i++] = decode("");

        // [23]
        stringArray[i++] = decode("");

        // [24]
        stringArray[i++] = decode("");

        // [25]
        stringArray[i++] = decode("");

        strings = stringArray;
    }

    // Reverses the XOR encoding of the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index modulo 5, so the key
        // sequence repeats every five characters; interning makes equal results share one
        // instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Current state; update replaces it only while the binder is not frozen.
     */
    private BindingNode state;
    /**
     * Index this binder was created with (collectChildren passes the child's slot in its
     * ViewGroup); used to build the element condition.
     */
    private Integer position;
    /**
     * Property values kept per key; they are handed to snapshot resolution, override described
     * values in toJson and are written back onto the view by applyPendingValues.
     */
    Map<PropertyKey<?, ?, ?>, Object> values;

    final PropertyReader propertyReader;

    private final BindingFactory factory;
    /**
     * Weak so the binder does not keep the view alive; each method that needs the view checks for
     * null and falls back to an empty result or does nothing.
     */
    private final WeakReference<View> viewRef;
    private final TaskExecutor handler;
    private final ActionDispatcher dispatcher;
    /**
     * Keys whose change is being handled right now, so a change of the same key raised during that
     * handling is ignored.
     */
    private final Set<PropertyKey<?, ?, ?>> pending = new HashSet<>();
    private List<ViewNode> children;
    /**
     * Once set by freeze it stays set; it blocks state replacement in update and, unless resolve
     * is true, apply.
     */
    private boolean frozen = false;
    private Integer version = null;
    /**
     * Last applied snapshot, starting empty; applySnapshot checks it to skip empty-to-empty
     * transitions.
     */
    BindingSnapshot snapshot;
    /**
     * Entries of the last applied snapshot, read by the primary and secondary dispatch methods.
     */
    private List<Binding> bindings = new ArrayList<>();
    /**
     * True while stored values are being written to the view, so onPropertyChanged ignores changes
     * caused by those writes.
     */
    boolean applying = false;

    public ViewBinder(View view, BindingNode state, Integer position, BindingFactory factory) {
        viewRef = new WeakReference<>(view);
        this.state = state;
        this.position = position;
        this.values = new HashMap<>();
        this.factory = factory;
        // The reader, executor and dispatcher are fetched once from the factory and kept for the
        // binder's life.
        this.propertyReader = factory.getPropertyReader();
        this.handler = factory.getTaskExecutor();
        this.dispatcher = factory.getActionDispatcher();
        this.children = new ArrayList<>();
        this.snapshot = BindingSnapshot.empty();
    }

    @Override
    public void initialize() {
        // Children are still the empty list here, so this first refresh reaches only this binder;
        // collectChildren then builds the child binders.
        refresh();
        children = collectChildren();
    }

    @Override
    public void update(BindingNode state, Integer position) {
        if (!frozen) {
            this.state = state;
            this.position = position;
        }

        // Refresh runs even when frozen, re-resolving the kept state against the view.
        refresh();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    private BindingSnapshot buildSnapshot() {
        final View view = viewRef.get();
        if (view == null) {
            return BindingSnapshot.empty();
        }

        // Resolution gets this view's element condition plus a request carrying the reader, the
        // view and the shared values map.
        return state.getSnapshot().resolve(createElement(view), new SnapshotRequest(propertyReader, view, values));
    }

    @Override
    public void refresh() {
        BindingSnapshot snapshot = buildSnapshot();
        applySnapshot(snapshot);
    }
    
    private void applySnapshot(BindingSnapshot newSnapshot) {
        // When both old and new snapshots are empty nothing happens: no child refresh, no
        // dispatch, no listener and no version change.
        if (snapshot.isEmpty() && newSnapshot.isEmpty()) return;

        // The logged size is that of the previous snapshot, since the field is replaced on the
        // next line.
        FileLogger.logValueWithStack(strings[13] + position + strings[14] + snapshot.getEntries().size(), viewRef.get());
        snapshot = newSnapshot;

        // Children re-resolve before this binder's own actions are dispatched.
        for (ViewNode child : children) {
            child.refresh();
        }

        // Every entry's action is dispatched on each applied change whatever its type; the typed
        // dispatch methods below filter the same entries.
        for (Binding entry : snapshot.getEntries()) {
            FileLogger.logValue(strings[12], entry);
            this.dispatcher.dispatch(entry.getAction());
        }

        this.bindings = snapshot.getEntries();
        // A new LayoutListener is added each time applySnapshot gets past its early return.
        attachListener();
        this.version = newSnapshot.getVersion();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildViewJson();
    }

    protected List<ViewNode> collectChildren() {
        List<ViewNode> children = new ArrayList<>();

        View view = viewRef.get();
        if (view == null) {
            // A collected view yields no children.
            return children;
        }

        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;

            for (int i = 0; i < v.getChildCount(); i++) {
                // Unbindable children are skipped but still use up an index: if only the child at
                // slot 1 can bind, its binder gets position 1, not 0.
                if (factory.canBind(v.getChildAt(i))) {
                    children.add(factory.createBinding(v.getChildAt(i), this, i));
                }
            }
        }

        return children;
    }

    @Override
    public void reloadChildren() {
        // Gathers every node of the current child tree before the list is rebuilt, so nodes found
        // in the set skip their own applyAll while still recursing into their children.
        final Set<BindingNode> seen = new HashSet<>();
        collectInto(seen);
        children = collectChildren();

        for (ViewNode child : children) {
            // resolve is false here, so frozen children are left untouched.
            child.apply(false, seen);
        }
    }

    @Override
    public void collectInto(Set<BindingNode> set) {
        // Depth-first: each child is added before its own descendants.
        for (ViewNode child : children) {
            set.add(child);
            child.collectInto(set);
        }
    }

    private JSONObject buildViewJson() throws JSONException {
        handler.checkState();

        final View view = viewRef.get();

        if (view == null) {
            return new JSONObject();
        }

        // The view's own fields come first; properties are described separately, then filled with
        // stored values before being attached.
        final JSONObject viewJson = describeView(view);
        final JSONArray properties = propertyReader.describeProperties(view);
        fillValues(view, properties);

        // A view with no described properties is still returned; it is only logged.
        if (properties.length() == 0) {
            Logger.verboseForced(TAG, strings[3] + view.getClass().getName());
        }

        JSONArray children = new JSONArray();

        // Each child serializes its own subtree recursively.
        for (BindingNode child : this.children) {
            children.put(child.toJson());
        }

        viewJson.put(strings[4], children);
        viewJson.put(strings[5], properties);

        return viewJson;
    }

    private void fillValues(View view, JSONArray properties) throws JSONException {
        // For each described property the key is looked up by the name in field strings[1]; a
        // stored value wins over the described one in field strings[2], and either is written to
        // field strings[0]. Example: if values maps that key to 5 while the description says 3,
        // strings[0] becomes 5.
        for (int idx = 0; idx < properties.length(); idx++) {
            JSONObject property = properties.getJSONObject(idx);
            PropertyKey<?, ?, ?> key = propertyReader.getProperty(view, property.getString(strings[1]));

            Object value;
            if (values.containsKey(key)) {
                value = values.get(key);
            } else {
                value = property.get(strings[2]);
            }

            property.put(strings[0], value);
        }
    }

    @Override
    public BindingSnapshot getSnapshot() {
        return snapshot;
    }


    @Override
    public List<Condition> getConditions() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        // This view's element is appended to the list the state returns; with a collected view an
        // empty list comes back instead.
        List<Condition> conditions = this.state.getConditions();
        conditions.add(createElement(view));
        return conditions;
    }

    protected Condition createElement(View view) {
        return ElementFactory.create(view.getClass(), strings[11], position);
    }

    private JSONObject describeView(View view) throws JSONException {
        Point offset = Flags.getOffset(view);

        JSONObject jsonView = new JSONObject();
        // Left and top include the offset from Flags: left 10 with offset.x 4 gives 14.
        jsonView.put(strings[24], view.getLeft() + offset.x);
        jsonView.put(strings[18], view.getClass().getName());
        jsonView.put(strings[21], Condition.toJsonArray(getConditions()));
        jsonView.put(strings[16], listAttributes(view));
        jsonView.put(strings[23], createDescriptor(view));
        jsonView.put(strings[22], view.getWidth());
        jsonView.put(strings[17], view.getTop() + offset.y);
        jsonView.put(strings[20], view.getHeight());
        jsonView.put(strings[15], Flags.getDisplayState(view));

        // The clip-children flag is added only for view groups.
        if (view instanceof ViewGroup) {
            jsonView.put(strings[19], ViewGroupUtils.isClipChildren((ViewGroup) view));
        }

        return jsonView;
    }

    private JSONObject createDescriptor(View view) {
        return new ViewDescriptor(this, view);
    }

    /**
     * Generates an array with view attributes
     * @param view the view.
     * @return a JSON array with the view attributes.
     */
    protected JSONArray listAttributes(View view) {
        // Only clickability is checked, so a view that is not clickable gets an empty array.
        JSONArray attributes = new JSONArray();

        if (view.isClickable()) {
            attributes.put(strings[7]);
        }

        return attributes;
    }

    /**
     * A frozen binder applies only when resolve is true, and children always get resolve false, so
     * a frozen child is skipped even under a resolved parent. A node already in the set skips its
     * own values but still recurses.
     */
    @Override
    public void apply(boolean resolve, Set<BindingNode> set) {
        if (!frozen || resolve) {
            if (!set.contains(this)) {
                applyAll();
            }

            for (BindingNode child : children) {
                child.apply(false, set);
            }
        }
    }

    private void applyAll() {
        // An empty skip set means every stored value is considered.
        applyPendingValues(Collections.<PropertyKey>emptySet());
    }

    private void applyPendingValues(Collection<PropertyKey> skipping) {
        handler.checkState();

        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        // The previous flag is saved and restored in finally so a nested call does not clear it
        // for its caller; the early return for empty values also passes through finally.
        final boolean wasApplying = applying;

        applying = true;

        try {
            if (values.isEmpty()) {
                return;
            }

            for (Map.Entry<PropertyKey<?, ?, ?>, Object> entry : values.entrySet()) {
                final PropertyKey propertyKey = entry.getKey();

                if (skipping.contains(propertyKey)) {
                    continue;
                }

                // Stays true if reading the current value throws, so the stored value is still
                // written after the warning.
                boolean needsApplying = true;

                try {
                    final Object currentValue = propertyKey.getValue(view);
                    // Values already equal by deep comparison are not rewritten, so setters run
                    // only for values that differ.
                    if (ValueComparator.deepEquals(currentValue, entry.getValue())) {
                        needsApplying = false;
                    }
                } catch (BindingException e) {
                    Logger.warningWithThrowable(TAG, strings[9] + propertyKey.getName(), e);
                } catch (JSONException e) {
                    Logger.warningWithThrowable(TAG, strings[10] + propertyKey.getName(), e);
                }

                if (needsApplying) {
                    propertyKey.setValue(view, entry.getValue());
                }
            }
        } finally {
            applying = wasApplying;
        }
    }

    private void scheduleValue(final PropertyKey key) {
        // Must be called on the main thread; otherwise it throws IllegalStateException with
        // message strings[25].
        if (!AppEnvironment.isOnMainThread()) {
            throw new IllegalStateException(strings[25]);
        }

        // Nothing is posted for a key with no stored value or for a collected view; otherwise the
        // write is handed to the executor as an ApplyValueTask.
        if (!values.containsKey(key)) {
            return;
        }

        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        handler.post(new ApplyValueTask(this, key, view));
    }

    private void attachListener() {
        final View view = viewRef.get();
        if (view == null) return;

        handler.addLayoutListener(view, new LayoutListener(this, view));
    }

    @Override
    public void onPropertyChanged(PropertyKey key, Method method) {
        // Changes raised during applyPendingValues, or repeats of a key already being handled, are
        // dropped.
        if (applying || pending.contains(key)) {
            return;
        }

        try {
            // The key stays in pending through scheduling and refresh, and finally removes it even
            // if either throws.
            pending.add(key);
            if (Settings.tracingEnabled) {
                MethodTracer.trace(key, method);
            }

            // scheduleValue only posts the write; refresh then re-resolves the snapshot right
            // away.
            scheduleValue(key);
            refresh();
        } finally {
            pending.remove(key);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void dispatchPrimaryActions() {
        // Only bindings from the last applied snapshot whose type equals strings[8] are
        // dispatched; the secondary method below does the same with strings[6].
        for (Binding binding : bindings) {
            if (binding.getType().equals(strings[8])) {
                this.dispatcher.dispatch(binding.getAction());
            }
        }
    }

    @Override
    public void dispatchSecondaryActions() {
        for (Binding binding : bindings) {
            if (binding.getType().equals(strings[6])) {
                this.dispatcher.dispatch(binding.getAction());
            }
        }
    }
}
