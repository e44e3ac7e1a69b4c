/*
 * A concrete EventQueryBuilder with no behaviour of its own.
 */
package com.apptimize;

class ExperimentsEntryBuilder extends EventQueryBuilder<ExperimentsEntryBuilder> {
    protected ExperimentsEntryBuilder(BuilderOwner owner) {
        super(owner);
    }

    @Override
    protected ExperimentsEntryBuilder self() {
        return this;
    }
}
