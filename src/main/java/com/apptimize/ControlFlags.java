/*
 * One static boolean, false at class load and not final.
 */
package com.apptimize;

/** Flow guards of the SDK's control flow; they stay false. */
class ControlFlags {
    static boolean flag = false;
}
