/*
 * Holds one enrollment as an immutable record that only package code builds and the app reads
 * through getters. Participation is judged from two sources, the count and the first-participation
 * date, and either one is enough.
 */
package com.apptimize;

import java.util.Date;

/** What the app is told about one experiment the user is enrolled in. */
public class ApptimizeTestInfo {
    private final String testName;
    private final String experimentType;
    private final String variantType;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date enrollmentDate;
    private final Date firstEnrollmentDate;
    private final Date firstParticipationDate;
    private final long enrolledVariantId;
    private final int cycle;
    private final int participations;
    private final String customerUserId;
    private final String userId;

    /**
     * participations arrives boxed and a null becomes 0, so the stored count is never null, while
     * testId stays a nullable Long.
     */
    ApptimizeTestInfo(String testName, String experimentType, String variantType, String enrolledVariantName,
                      Long testId, Date enrollmentDate, Date firstEnrollmentDate, Date firstParticipationDate,
                      long enrolledVariantId, int cycle, Integer participations, String customerUserId, String userId) {
        this.testName = testName;
        this.experimentType = experimentType;
        this.variantType = variantType;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.enrollmentDate = enrollmentDate;
        this.firstEnrollmentDate = firstEnrollmentDate;
        this.firstParticipationDate = firstParticipationDate;
        this.enrolledVariantId = enrolledVariantId;
        this.cycle = cycle;
        this.participations = participations == null ? 0 : participations;
        this.customerUserId = customerUserId;
        this.userId = userId;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    /** True once the user took part in the test: the enrolled variant's code or value was used. */
    public boolean userHasParticipated() {
        // Either signal suffices: participations null (stored as 0) with a non-null
        // firstParticipationDate gives true, and 0 with a null date gives false.
        return participations > 0 || firstParticipationDate != null;
    }
}
