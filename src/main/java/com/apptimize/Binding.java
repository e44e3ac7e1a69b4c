/*
 * Pairs a served attribute with the SnapshotRequest of the view it belongs to, and is its own
 * action. run looks up the property named by the attribute's type, records the value and the
 * view's prior state in the request, and writes to the view only when the view doesn't already
 * hold that value.
 */
package com.apptimize;

import android.view.View;

/** A served value resolved for one view: dispatching its action sets the value on that view's property. */
class Binding extends BindingEntry implements Runnable {
    private final ValueEntry entry;
    private final SnapshotRequest request;

    Binding(ValueEntry entry, SnapshotRequest request) {
        this.entry = entry;
        this.request = request;
    }

    String getType() {
        return entry.getType();
    }

    Runnable getAction() {
        return this;
    }

    /** Records the value as the view's experiment value and writes it to the view. */
    @Override
    public void run() {
        // A binding made without a request (the provider was not a SnapshotRequest), or whose
        // request has no view, does nothing.
        View view = request == null ? null : request.view;
        if (view == null) {
            return;
        }
        PropertyKey<?, ?, ?> key = request.reader.getProperty(view, entry.getType());
        if (key == null) {
            Logger.warning(ViewBinder.TAG, "No property " + entry.getType() + " on " + view.getClass().getName());
            return;
        }
        // Recorded before any write, so the request holds the experiment value even when the write
        // is skipped because the view already matches.
        request.values.put(key, entry.getValue());
        try {
            // remember runs before the view is changed; if it or the read throws, the failure is
            // logged and the value is still written below.
            request.remember(key);
            if (ValueComparator.deepEquals(key.getValue(view), entry.getValue())) {
                return;
            }
        } catch (Exception e) {
            Logger.warningWithThrowable(ViewBinder.TAG, "Cannot read " + entry.getType(), e);
        }
        // Reached when the values differ or reading failed; this write is outside the try, so a
        // failure in setValue reaches the caller.
        key.setValue(view, entry.getValue());
    }

    @Override
    public String toString() {
        return entry.getType() + "=" + entry.getValue();
    }
}
