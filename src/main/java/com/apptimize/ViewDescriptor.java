/*
 * Builds, in its constructor, the JSON for one view. It holds the numeric id, the resource entry
 * name when the view has an id and resources, and the number of entries in the owner's snapshot.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/** The identity of a view in the dashboard's view tree: its id (and resource name) and its node's snapshot version. */
class ViewDescriptor extends org.json.JSONObject {
    ViewDescriptor(ViewBinder owner, View view) {
        try {
            put("id", view.getId());
            if (view.getId() != View.NO_ID && view.getResources() != null) {
                put("idName", view.getResources().getResourceEntryName(view.getId()));
            }
            put("changes", owner.getSnapshot().getEntries().size());
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked so the constructor needs no throws clause.
            throw new IllegalStateException(e);
        } catch (android.content.res.Resources.NotFoundException e) {
            Logger.verbose(ViewBinder.TAG, "no resource name for " + view.getId());
        }
    }
}
