/*
 * Decides which RolloutState the device is in each time initialize runs, and exposes that state
 * through static queries. initialize resets the state, reads an override value from a file through
 * loadState and parses the device token as a UUID. It then picks a state from the RolloutCriteria
 * flags, the override and a per-device probability computed by isSelected. All of this state is
 * static and shared, so the queries report whatever the last initialize set, and UNSET before the
 * first call.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager {

    private static final String tag = RolloutManager.class.getSimpleName();

    private static RolloutState state = RolloutState.UNSET;
    /**
     * The override is read from a file by loadState and takes precedence over probability in
     * initialize.
     */
    private static RolloutState overrideState = RolloutState.UNSET;
    private static final String[] strings;

    static {
        // Five slots are filled in order: the first pass fills slot 0, steps 0 to 2 fill slots 1
        // to 3, and step 3 fills slot 4 and assigns the array to strings.
        String[] decoded = new String[5];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int nextStep = -1;
        outer: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        // The mask is picked by position modulo 5, and each character is XORed
                        // with it.
                        switch (pos % 5) {
                            case 0:
                                mask = 95;
                                break;
                            case 1:
                                mask = 91;
                                break;
                            case 2:
                                mask = 34;
                                break;
                            case 3:
                                mask = 46;
                                break;
                            default:
                                mask = 77;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String text = new String(buffer).intern();
                    int at = limit;
                    switch (step) {
                        case 0:
                            target[slot] = text;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue outer;
                        case 1:
                            target[slot] = text;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            nextStep = 2;
                            continue outer;
                        case 2:
                            target[slot] = text;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            nextStep = 3;
                            continue outer;
                        case 3:
                            target[slot] = text;
                            strings = decoded;
                            break outer;
                        default:
                            target[slot] = text;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * Initialize rollout with the given device token, criteria and context.
     *
     * @param context           Android context
     * @param deviceToken       the device token
     * @param config            the rollout criteria
     */
    public static void initialize(Context context, String deviceToken, RolloutCriteria config) {
        // OFF is set before anything else, so a token that fails to parse leaves the rollout OFF
        // rather than keeping an earlier value.
        state = RolloutState.OFF;

        // The override is loaded before the token is parsed, so it is refreshed even when
        // initialize returns early.
        loadState(context);

        UUID deviceTokenUuid;
        try {
            // UUID.fromString throws for a malformed or null token, and both cases return with the
            // state OFF.
            deviceTokenUuid = UUID.fromString(deviceToken);
        } catch (Exception e) {
            return;
        }

        // Forced criteria skip the probability check: an override wins, otherwise the enabled flag
        // alone chooses ACTIVE or OFF.
        if (config.isForced()) {
            if (overrideState != RolloutState.UNSET) {
                state = overrideState;
            } else if (config.isEnabled()) {
                state = RolloutState.ACTIVE;
            } else {
                state = RolloutState.OFF;
            }
        } else if (overrideState != RolloutState.UNSET) {
            state = overrideState;
        } else if (config.isEnabled()) {
            // The same UUID gives the same probability in both checks, so a device reaches COHORT
            // only when its value is below both the ACTIVE and the COHORT fraction.
            if (isSelected(deviceTokenUuid, RolloutState.ACTIVE)) {
                state = RolloutState.ACTIVE;
            } else {
                state = RolloutState.INACTIVE;
            }
            if(state == RolloutState.ACTIVE) {
                if (isSelected(deviceTokenUuid, RolloutState.COHORT)) {
                    state = RolloutState.COHORT;
                }
            }
        } else if (isSelected(deviceTokenUuid, RolloutState.PAUSED)) {
            // When the criteria are not enabled, PAUSED is tested before COHORT; a device matching
            // neither stays OFF.
            state = RolloutState.PAUSED;
        } else if (isSelected(deviceTokenUuid, RolloutState.COHORT)) {
            state = RolloutState.COHORT;
        }

        // The chosen state is logged as its integer value.
        Logger.debugLocal(tag, strings[4] + state.getValue());
    }

    public static int getStateValue() {
        return state.getValue();
    }

    /**
     * Whether the rollout state is active
     *
     * @return is the rollout state active
     */
    public static boolean isActive() {
        // COHORT counts as active as well as ACTIVE.
        return state == RolloutState.ACTIVE || state == RolloutState.COHORT;
    }

    /**
     * Whether the rollout state is paused
     *
     * @return is the rollout state paused
     */
    public static boolean isPaused() {
        return state == RolloutState.PAUSED;
    }

    /**
     * Whether the rollout state is in cohort
     *
     * @return is the rollout state in cohort
     */
    public static boolean isInCohort() {
        return state == RolloutState.COHORT;
    }

    /**
     * Check probability for state
     *
     * @param seed  seed
     * @param state state to generate probability for
     * @return true is seed is within state probability
     */
    private static boolean isSelected(UUID seed, RolloutState state) {
        // An override equal to the requested state counts as selected, whatever the probability.
        if (overrideState == state) {
            return true;
        }

        // use the lowest 28 bits of the device UUID's least significant bits to generate probability
        // the probability is then generated by normalizing (dividing by max value for 28-bits)
        double probability = (seed.getLeastSignificantBits() & 268435455L) / 268435455.0;

        // Example: low bits of 134217727 give about 0.5, which is selected when the fraction is
        // above 0.5. All 28 bits set gives exactly 1.0, which is not below even a fraction of 1.0.
        return probability < state.getFraction();
    }

    private static void loadState(Context context) {
        // Resetting to UNSET first means that a null read, an unparsable value or an unmatched
        // number all leave the override UNSET.
        overrideState = RolloutState.UNSET;
        long overrideStateKey = overrideState.getValue();
        // The file's directory and name come from slots 2 and 1, and a null result skips parsing.
        String filePath = FileIo.readString(new File(strings[2], strings[1]));

        if (filePath != null) {
            try {
                // On a parse failure the content is logged, and the key keeps UNSET's value.
                overrideStateKey = Long.parseLong(filePath);
            } catch (Exception e) {
                Logger.debugLocalWithThrowable(tag, strings[0] + filePath, e);
            }
        }

        // The parsed number is matched against each state's value, and the first match becomes the
        // override.
        for (RolloutState rolloutState : RolloutState.values()) {
            if (rolloutState.getValue() == overrideStateKey) {
                overrideState = rolloutState;
                break;
            }
        }

        // The resulting override is logged only when the file produced content.
        if (filePath != null) {
            Logger.debugLocal(tag, strings[3] + overrideState.getValue());
        }
    }
}
