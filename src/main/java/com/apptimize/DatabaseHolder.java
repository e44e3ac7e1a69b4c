/*
 * Supplies a DatabaseHelper; how it is created or shared is up to the implementation.
 */
package com.apptimize;

/** Gives access to one of the SDK's databases. */
interface DatabaseHolder {
    DatabaseHelper get();
}
