/*
 * Plain static fields, neither volatile nor synchronized, starting at 0 and false.
 */
package com.apptimize;

/** Flow guards of the SDK's control flow; they keep their initial values. */
class RuntimeFlags {
    static int mode = 0;
    static boolean enforceTypeAndNullabilityCheck = false;
}
