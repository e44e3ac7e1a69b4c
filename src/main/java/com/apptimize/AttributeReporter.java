/*
 * Reports a user attribute. A null code drops the call; otherwise the value is encoded, unless it
 * is empty, and sent wrapped in an AttributeMap.
 */
package com.apptimize;

class AttributeReporter {
    public String code;
    final HttpConfig httpConfig;

    AttributeReporter(HttpConfig config) {
        this.httpConfig = config;
        this.code = null;
    }

    public void sendAttribute(String code, String value) {
        if (code == null) {
            return;
        }

        // Keeps the last code sent, which stays null until the first non-null code arrives.
        this.code = code;
        String attr;
        // An empty value is passed through without encoding.
        if ("".equals(value)) {
            attr = "";
        } else {
            attr = ChecksumUtils.encode(value);
        }

        this.httpConfig.report(EventType.USER_ATTRIBUTE, new AttributeMap(this, code, attr));
    }
}
