/*
 * An immutable value made of a name and an optional map of URL templates, read from and written to
 * JSON. A null map means the templates were not given: urlTemplatesOrNull shows that, while
 * getUrlTemplates hides it as an empty map. equals and hashCode compare both fields, so INITIAL
 * and RESET are equal even though they are distinct objects.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Settings the meta data pushes to the SDK (named; URL templates of downloaded targeting data). */
public class DefaultSettings {
    /** The settings before any meta data was applied. */
    public static final DefaultSettings INITIAL = new DefaultSettings(null, new HashMap<String, String>());
    /** Merged into the current settings to clear what meta data set. */
    public static final DefaultSettings RESET = new DefaultSettings(null, new HashMap<String, String>());

    private final String name;
    /** null: not given, so a merge keeps the current templates. */
    private final Map<String, String> urlTemplates;

    DefaultSettings(String name, Map<String, String> urlTemplates) {
        this.name = name;
        // Copied and wrapped read-only, so later changes to the caller's map don't affect this
        // object.
        this.urlTemplates = urlTemplates == null ? null
                : Collections.unmodifiableMap(new HashMap<String, String>(urlTemplates));
    }

    public String getName() {
        return name;
    }

    /** URL template name to URL template. */
    public Map<String, ?> getUrlTemplates() {
        return urlTemplates == null ? Collections.<String, String>emptyMap() : urlTemplates;
    }

    Map<String, String> urlTemplatesOrNull() {
        return urlTemplates;
    }

    public static DefaultSettings fromJson(JSONObject json) throws JSONException {
        Map<String, String> templates = null;
        // A missing or non-object urlTemplates gives null templates. A present object, even an
        // empty one, gives a map.
        JSONObject templatesJson = json.optJSONObject("urlTemplates");
        if (templatesJson != null) {
            templates = new HashMap<String, String>();
            Iterator<String> keys = templatesJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                templates.put(key, templatesJson.getString(key));
            }
        }
        // A missing name stays null, not empty.
        return new DefaultSettings(json.has("name") ? json.getString("name") : null, templates);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Null fields are left out, so fromJson on the result gives back the same value. For
        // example, a name "a" with null templates writes only the name and reads back with null
        // templates.
        if (name != null) {
            json.put("name", name);
        }
        if (urlTemplates != null) {
            json.put("urlTemplates", new JSONObject(urlTemplates));
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DefaultSettings)) {
            return false;
        }
        DefaultSettings other = (DefaultSettings) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (urlTemplates == null ? other.urlTemplates == null : urlTemplates.equals(other.urlTemplates));
    }

    @Override
    public int hashCode() {
        // Consistent with equals, with null fields hashing to 0. For example, INITIAL gives 0 * 31
        // plus 0, the hash of an empty map, which is 0.
        return (name == null ? 0 : name.hashCode()) * 31 + (urlTemplates == null ? 0 : urlTemplates.hashCode());
    }
}
