/*
 * Holds only a log tag; the private constructor keeps the class from being instantiated.
 */
package com.apptimize;

/** Text layout properties of views (ellipsize) for the visual editor; TruncateOrdinalsJson is its ordinal table. */
final class TextLayoutSupport {
    static final String TAG = TextLayoutSupport.class.getSimpleName();

    private TextLayoutSupport() {
    }
}
