/*
 * An Entry of kind "report", filled from the data a ReportBuilder holds.
 */
package com.apptimize;

/** An entry reporting a failure of the app or the SDK, such as a crash (built by a ReportBuilder). */
class Report extends Entry {
    Report(ReportBuilder<?> builder) {
        super("report", builder);
    }
}
