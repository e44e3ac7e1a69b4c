/*
 * Two mutable static switches, both false unless code sets them.
 */
package com.apptimize;

/** Build switches: a release build keeps only forced log lines and uses no storage file. */
class DebugFlags {
    static boolean debugBuild = false;
    static boolean useStorageFile = false;
}
