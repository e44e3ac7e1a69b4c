/*
 * One-method callback interface, so an implementation can be handed over as an anonymous class.
 */
package com.apptimize;

/** Told when a state is reset. */
interface ResetHandler {
    void onReset();
}
