/*
 * Fluent builder for EventQuery that collects a set of ids and a list of TimeRange records. Each
 * setter stores its argument as given and returns self() for chaining. build hands the builder
 * itself to EventQuery, and the static accessors expose the stored fields within the package.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class EventQueryBuilder<T extends EventQueryBuilder<T>> extends AbstractEventBuilder<T, EventQuery> {

    private Set<Long> ids;
    private List<TimeRange> records;

    public EventQueryBuilder(BuilderOwner requestExecutor) {
        super(requestExecutor);
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setRecords(List<TimeRange> records) {
        this.records = records;
        return self();
    }

    /**
     * The map is not stored; the builder is returned unchanged.
     */
    public T withExtras(Map<String, Object> extras) {
        return self();
    }

    @Override
    public EventQuery build() {
        return new EventQuery(this);
    }

    static Set accessIds(EventQueryBuilder builder) {
        return builder.ids;
    }

    static List accessRecords(EventQueryBuilder builder) {
        return builder.records;
    }
}
