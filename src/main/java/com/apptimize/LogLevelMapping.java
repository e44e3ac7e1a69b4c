/*
 * Maps each ApptimizeOptions.LogLevel ordinal to a switch index, from 1 for VERBOSE to 5 for
 * ERROR.
 */
package com.apptimize;

// switch-case index for each ApptimizeOptions.LogLevel
class LogLevelMapping {
    static final int[] levelIndex = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        // A missing constant raises NoSuchFieldError, which is caught so that its entry stays 0
        // and class initialization still succeeds.
        try {
            levelIndex[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndex[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndex[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndex[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndex[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
