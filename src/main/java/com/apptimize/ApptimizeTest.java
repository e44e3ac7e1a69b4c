/*
 * Apps subclass this to define variants as public no-argument methods; baseline is the one method
 * every subclass must supply.
 */
package com.apptimize;

/**
 * A code-block test of the app: the SDK runs the public no-argument method named by the enrolled
 * variant, or {@link #baseline()} when there is none.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
