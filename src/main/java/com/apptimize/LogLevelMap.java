/*
 * Ranks the LogLevel constants by ordinal, from 1 for VERBOSE up to 5 for ERROR.
 */
package com.apptimize;

class LogLevelMap {
    static final int[] logLevelIndex;
    static {
        // Sized to the enum's constant count at runtime; a slot that gets no assignment stays 0.
        logLevelIndex = new int[ApptimizeOptions.LogLevel.values().length];

        try {
            // Each assignment catches NoSuchFieldError, so a constant missing at runtime leaves
            // its slot at 0 instead of failing class initialisation.
            logLevelIndex[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {

        }

        try {
            logLevelIndex[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {

        }

        try {
            logLevelIndex[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {

        }

        try {
            logLevelIndex[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {

        }

        try {
            logLevelIndex[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {

        }

    }
}
