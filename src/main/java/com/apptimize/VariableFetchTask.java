/*
 * Resolves the variable of a VariableHolder and publishes the result through an AtomicReference
 * supplied by the caller. If Apptimize.callGuard says to skip, run returns the holder's variable
 * unresolved. Otherwise it resolves the variable through VariableRegistry and asks the tracker,
 * when one exists, to send variable values.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableFetchTask extends Task {

    // Obfuscated string, decoded when the class is loaded.
    private static final String tag = decode("");

    final VariableHolder owner;
    final AtomicReference returnValue;

    VariableFetchTask(VariableHolder owner, AtomicReference returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // On a skip, the holder's own apptimizeVar is stored unresolved, and no tracker call is
        // made.
        if (Apptimize.callGuard != null &&
            Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, tag))
        {
            returnValue.set(owner.apptimizeVar);
            return;
        }
        ApptimizeVar var = VariableRegistry.resolve(owner.apptimizeVar);
        if (Apptimize.manager != null) {
            Tracker t = Apptimize.manager.getTracker();
            if (t != null) {
                t.sendVariableValues();
            }
        }
        // The reference is set only after the tracker call, so it stays unset until reporting has
        // finished.
        returnValue.set(var);
    }

    /**
     * Uses the same XOR-by-position scheme as the other classes, with its own masks. For example,
     * index 4 uses mask 115.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 39;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
