/*
 * Two static booleans that start false; nothing in this class changes them.
 */
package com.apptimize;

/** Flow guards of the SDK's control flow; they stay false. */
class BuildFlags {
    static boolean flag = false;
    static boolean enabled = false;
}
