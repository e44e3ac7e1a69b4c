/*
 * A concrete RequestBuilder typed as itself, so chained builder calls return EventEntryBuilder.
 */
package com.apptimize;

public class EventEntryBuilder extends RequestBuilder<EventEntryBuilder> {
    protected EventEntryBuilder(BuilderOwner owner) {
        super(owner);
    }

    @Override
    public EventEntryBuilder self() {
        return this;
    }
}
