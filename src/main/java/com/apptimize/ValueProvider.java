/*
 * Single-method lookup from a string key to an arbitrary value.
 */
package com.apptimize;

/** Supplies values by name to a Condition match when the matched side lacks them. */
interface ValueProvider {
    Object lookup(String key);
}
