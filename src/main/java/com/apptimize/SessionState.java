/*
 * Immutable snapshot of a session: config, attribute, metadata and flag maps, a list of record
 * maps, tag sets, default settings and a revision number. The constructor copies each incoming map
 * and the record list into fresh containers wrapped unmodifiable, so later changes to the caller's
 * collections do not reach the snapshot. withFlags, withTags and withRevision return a new
 * instance with one part replaced. equals compares attributes and metadata through
 * ValueComparator.mapsEqual and every other part with plain equals or ==.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionState {
    private final Map<String, Boolean> flags;
    private final DefaultSettings settings;
    private final Map<String, Object> metadata;
    private final List<Map<String, Object>> records;
    private final int revision;
    private static final String FORMAT = decode("");
    private final Map<String, Object> attributes;
    private final SessionConfig config;
    private final Map<String, Set<String>> tags;

    // each char is XORed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * A null map or a null records list throws NullPointerException while copying; config and
     * settings are stored as given, without copying or checks.
     */
    public SessionState(SessionConfig config, Map<String, Object> attributes, Map<String, Object> metadata, Map<String, Boolean> flags, List<Map<String, Object>> records, Map<String, Set<String>> tags, DefaultSettings settings, int revision) {
        boolean flag = TargetingCondition.flag;
        this.config = config;
        this.attributes = Collections.unmodifiableMap(new HashMap(attributes));
        this.metadata = Collections.unmodifiableMap(new HashMap(metadata));
        this.flags = Collections.unmodifiableMap(new HashMap(flags));
        ArrayList arrayList = new ArrayList();
        // Each record map is copied one level deep, so values inside records, and the Set values
        // in tags, stay shared with the caller; if TargetingCondition.flag was set on entry, the
        // loop stops after the first record.
        for (Map<String, Object> record : records) {
            arrayList.add(new HashMap(record));
            if (flag) {
                break;
            }
        }
        this.records = Collections.unmodifiableList(arrayList);
        this.tags = Collections.unmodifiableMap(new HashMap(tags));
        this.revision = revision;
        this.settings = settings;
        // With Task.enabled set, each construction inverts the shared static
        // TargetingCondition.flag, which the next construction reads at its start.
        if (Task.enabled) {
            TargetingCondition.flag = !flag;
        }
    }

    public SessionState withFlags(Map<String, Boolean> map) {
        // Passes the already unmodifiable maps back into the constructor, which copies them again,
        // so each derived state owns fresh containers.
        return new SessionState(this.config, this.attributes, this.metadata, map, this.records, this.tags, this.settings, this.revision);
    }

    public SessionState withTags(Map<String, Set<String>> map) {
        return new SessionState(this.config, this.attributes, this.metadata, this.flags, this.records, map, this.settings, this.revision);
    }

    public SessionState withRevision(int revision) {
        return new SessionState(this.config, this.attributes, this.metadata, this.flags, this.records, this.tags, this.settings, revision);
    }

    public SessionConfig getConfig() {
        return this.config;
    }

    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    public Map<String, Object> getMetadata() {
        return this.metadata;
    }

    public Map<String, Boolean> getFlags() {
        return this.flags;
    }

    public Map<String, Set<String>> getTags() {
        return this.tags;
    }

    public DefaultSettings getSettings() {
        return this.settings;
    }

    public List<Map<String, Object>> getRecords() {
        return this.records;
    }

    public int getRevision() {
        return this.revision;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionState)) {
            return false;
        }
        SessionState sessionState = (SessionState) obj;
        // Comparisons run in a fixed order and stop at the first mismatch; a null or
        // non-SessionState argument returns false through the instanceof test.
        return this.config.equals(sessionState.getConfig()) && ValueComparator.mapsEqual(this.attributes, sessionState.getAttributes()) && ValueComparator.mapsEqual(this.metadata, sessionState.getMetadata()) && this.flags.equals(sessionState.getFlags()) && this.records.equals(sessionState.getRecords()) && this.settings.equals(sessionState.getSettings()) && this.revision == sessionState.getRevision() && this.tags.equals(sessionState.getTags());
    }

    @Override
    public int hashCode() {
        // attributes and metadata by their keys: equals takes close numbers as equal
        return Arrays.hashCode(new Object[]{this.config, this.attributes.keySet(), this.metadata.keySet(), this.flags, this.records, this.settings, this.revision, this.tags});
    }

    @Override
    public String toString() {
        // The format receives the default Object string followed by config, attributes, metadata,
        // flags, records and revision; tags and settings are not passed.
        return String.format(FORMAT, super.toString(), this.config, this.attributes, this.metadata, this.flags, this.records, Integer.valueOf(this.revision));
    }
}
