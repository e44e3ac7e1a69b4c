package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache entry holding either a response or headers. If there is a response, its own
 * headers are returned instead of the stored ones.
 */
class CacheEntry {

    private final ViewBinding response;
    private final List<Condition> headers;

    public CacheEntry(ViewBinding response,
                      List<Condition> headers) {
        this.response = response;
        if (headers == null) {
            this.headers = null;
        } else {
            this.headers = new ArrayList<Condition>(headers);
        }
    }

    public static CacheEntry ofResponse(ViewBinding response) {
        return new CacheEntry(response, null);
    }

    public static CacheEntry ofHeaders(List<Condition> headers) {
        return new CacheEntry(null, headers);
    }

    public ViewBinding getResponse() {
        return response;
    }

    public List<Condition> getHeaders() {
        return response != null
                ? response.getConditions()
                : headers;
    }

}
