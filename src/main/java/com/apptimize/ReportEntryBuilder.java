/*
 * The concrete ReportBuilder: self() returns this instance, which closes the generic self type;
 * the constructor is protected.
 */
package com.apptimize;

public class ReportEntryBuilder extends ReportBuilder<ReportEntryBuilder> {
    protected ReportEntryBuilder(BuilderOwner owner) {
        super(owner);
    }

    @Override
    public ReportEntryBuilder self() {
        return this;
    }
}
