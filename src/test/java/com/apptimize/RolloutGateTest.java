/*
 * Checks which RolloutState RolloutManager picks from a device token's position among all devices
 * and from the criteria's enabled and forced flags. token places a UUID at a chosen share, and
 * gate initializes the manager with it and maps the numeric state back to the enum. Each test
 * reads the static manager state right after that call.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RolloutGateTest {

    /** A device token whose 28 low bits put it at that share of all devices. */
    private static String token(double share) {
        // The share scales 2^28 − 1 into the low bits: 0.3 gives 80530636.5, which the cast
        // truncates to 80530636.
        return new UUID(42L, 0x7000000000000000L | (long) (share * 268435455L)).toString();
    }

    private static RolloutState gate(double share, boolean enabled, boolean forced) {
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), token(share), new RolloutCriteria(enabled, forced));
        // Looks up the enum whose value equals the manager's current state; a value no enum
        // matches fails with AssertionError.
        for (RolloutState state : RolloutState.values()) {
            if (state.getValue() == RolloutManager.getStateValue()) {
                return state;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void enabledRolloutSelectsTheActiveShareAndItsCohort() {
        // Enabled: 0.01 falls in the cohort, 0.3 is active outside it, and 0.9 lies beyond the
        // active share.
        assertEquals(RolloutState.COHORT, gate(0.01, true, false));
        assertTrue(RolloutManager.isActive());
        assertTrue(RolloutManager.isInCohort());
        assertEquals(RolloutState.ACTIVE, gate(0.3, true, false));
        assertTrue(RolloutManager.isActive());
        assertFalse(RolloutManager.isInCohort());
        assertEquals(RolloutState.INACTIVE, gate(0.9, true, false));
        assertFalse(RolloutManager.isActive());
    }

    @Test
    public void disabledRolloutPausesItsShareAndKeepsTheCohort() {
        // Disabled: the smallest share pauses, 0.07 still counts as cohort and active, and 0.3 is
        // off.
        assertEquals(RolloutState.PAUSED, gate(0.01, false, false));
        assertTrue(RolloutManager.isPaused());
        assertEquals(RolloutState.COHORT, gate(0.07, false, false));
        assertTrue(RolloutManager.isActive());
        assertEquals(RolloutState.OFF, gate(0.3, false, false));
        assertFalse(RolloutManager.isActive());
    }

    @Test
    public void forcedCriteriaIgnoreTheFractions() {
        // With forced criteria the share has no effect: enabled gives ACTIVE even at 0.9, and
        // disabled gives OFF even at 0.01.
        assertEquals(RolloutState.ACTIVE, gate(0.9, true, true));
        assertEquals(RolloutState.OFF, gate(0.01, false, true));
    }

    @Test
    public void aTokenThatIsNoUuidLeavesTheGateOff() {
        // Sets a cohort state first, so reading OFF after the bad token shows the state was
        // replaced and not left over.
        gate(0.01, true, false);
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), "not-a-uuid", new RolloutCriteria(true, false));
        assertEquals(RolloutState.OFF.getValue(), RolloutManager.getStateValue());
        assertFalse(RolloutManager.isActive());
    }
}
