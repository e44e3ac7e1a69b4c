/*
 * Closes an AbstractEventBuilder chain: build() makes a new Report from this builder on every
 * call, with T the concrete builder type.
 */
package com.apptimize;

/** Builder of a Report entry. */
public abstract class ReportBuilder<T extends ReportBuilder<T>> extends AbstractEventBuilder<T, Report> {

    public ReportBuilder(BuilderOwner owner) {
        super(owner);
    }

    @Override
    public Report build() {
        return new Report(this);
    }
}
