package com.apptimize;

/** Receives enroll and unenroll events and passes them on to the store. */
class EnrollmentForwarder implements EnrollmentListener
{
    final Store store;

    EnrollmentForwarder(Store store) {
        this.store = store;
    }

    @Override
    public void onEnrolled(AbVariant v) {
        this.store.notifyEnrolled(v);
    }

    @Override
    public void onUnenrolled(AbVariant v, Apptimize.UnenrollmentReason r) {
        this.store.notifyUnenrolled(v, r);
    }
}
