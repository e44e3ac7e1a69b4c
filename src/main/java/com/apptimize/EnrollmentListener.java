/*
 * A public callback interface that gets one call per enrolled variant and one per unenrolled
 * variant, together with the reason.
 */
package com.apptimize;

/** Told of every enrollment and unenrollment found between two snapshots. */
public interface EnrollmentListener {
    void onEnrolled(AbVariant variant);

    void onUnenrolled(AbVariant variant, Apptimize.UnenrollmentReason reason);
}
