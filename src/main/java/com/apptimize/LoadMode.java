/*
 * Only the two constants are defined here; what each mode does lives in the code that reads it.
 */
package com.apptimize;

/** How BatchFetcher treats failures: NORMAL holds the apply back, FALLBACK (at start) applies anyway. */
enum LoadMode {
    NORMAL,
    FALLBACK
}
