/*
 * Finds a targeting value in two steps: it builds the session's URL from a named template in the
 * settings, then looks that URL up in the session's downloaded tags. hasValue and getValue each
 * rebuild the URL, so they agree only while the settings, metadata and revision stay the same.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value source: the set downloaded from a URL template of the settings (SessionState.getTags(), keyed by the
 * URL TargetingCondition.buildUrl makes for the session).
 */
class UrlValueSource extends ValueSource {
    UrlValueSource(String urlKey) {
        super(urlKey);
    }

    /** The name of the URL template. */
    static String keyOf(UrlValueSource source) {
        return source.key;
    }

    /**
     * Null when the session has no settings or the settings have no template under this key; the
     * template is cast to String.
     */
    private String url(SessionState state) {
        Object template = state.getSettings() == null ? null : state.getSettings().getUrlTemplates().get(key);
        if (template == null) {
            return null;
        }
        return TargetingCondition.buildUrl((String) template, state.getMetadata(), state.getRevision());
    }

    @Override
    Object getValue(SessionState state) {
        return state.getTags().get(url(state));
    }

    @Override
    boolean hasValue(SessionState state) {
        String url = url(state);
        // A null URL means there is no template, so the source reports no value even if the tags
        // hold a null key.
        return url != null && state.getTags().containsKey(url);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(TargetingCondition.STRINGS[32], key);
    }

    @Override
    void logDescription() {
        Logger.info(TargetingCondition.TAG, "Nothing downloaded for URL template " + key);
    }
}
