/*
 * Plain constants with no data or behavior of their own.
 */
package com.apptimize;

/** The kind of evaluation a targeting operator needs. */
enum ConditionType {
    NONE, EQUALITY, LIST, SET, MAP, COMBINED, SIMPLE
}
