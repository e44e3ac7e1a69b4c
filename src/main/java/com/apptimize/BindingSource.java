/*
 * Lets code reach the object behind a screen part through getTarget, typed only as Object.
 */
package com.apptimize;

/** A screen part (fragment-like) that owns views inside an Activity. */
interface BindingSource {
    Object getTarget();
}
