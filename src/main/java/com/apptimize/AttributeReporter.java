package com.apptimize;

class AttributeReporter {
    public String code;
    final HttpConfig httpConfig;

    private AttributeReporter(HttpConfig config) {
        this.httpConfig = config;
        this.code = null;
    }

    public void sendAttribute(String code, String value) {
        if (code == null) {
            return;
        }

        this.code = code;
        String attr;
        if ("".equals(value)) {
            attr = "";
        } else {
            attr = DataUtils.encode(value);
        }

        this.httpConfig.postEvent(EventType.USER_ATTRIBUTE, new AttributeMap(this, code, attr));
    }
}
