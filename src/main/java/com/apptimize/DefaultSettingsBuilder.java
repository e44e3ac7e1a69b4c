/*
 * Copies a base DefaultSettings into mutable fields, lets a caller rename it or lay another
 * settings object over it, and builds a new DefaultSettings from the fields. Call build last,
 * because it reads the fields as they stand at that moment.
 */
package com.apptimize;

import java.util.Map;

/** Builds a DefaultSettings from another one: renamed, or with the values of a second one merged in. */
class DefaultSettingsBuilder {
    private String name;
    private Map<String, String> urlTemplates;

    DefaultSettingsBuilder(DefaultSettings base) {
        this.name = base.getName();
        this.urlTemplates = base.urlTemplatesOrNull();
    }

    void setName(String name) {
        this.name = name;
    }

    /** Takes every value the other settings give. */
    void merge(DefaultSettings other) {
        // Only non-null values replace what is held, so merging settings that carry just a name
        // keeps the base's URL templates.
        if (other.getName() != null) {
            name = other.getName();
        }
        if (other.urlTemplatesOrNull() != null) {
            urlTemplates = other.urlTemplatesOrNull();
        }
    }

    DefaultSettings build() {
        return new DefaultSettings(name, urlTemplates);
    }
}
