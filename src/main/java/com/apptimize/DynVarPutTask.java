/*
 * Puts one dynamic variable value, taken from a holder, into the shared dynamic variable map,
 * unless the call guard asks for the put to be skipped at verbose level.
 */
package com.apptimize;

class DynVarPutTask extends Task {

    final DynVarHolder holder;

    DynVarPutTask(DynVarHolder holder) {
        this.holder = holder;
    }

    private static final String logTag = decode("");

    // Strips the XOR obfuscation from an embedded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Keys rotate by index modulo 5, so characters 0 and 5 share one key. The decoded string
        // is interned before it is returned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The guard is optional. When it is null the put always goes ahead; otherwise its answer
        // for verbose level, the Apptimize tag and this tag decides.
        if (Apptimize.callGuard != null && Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logTag)) {
            return;
        }

        // The key and the value both come from the holder and are read when the task runs.
        Apptimize.dynamicVariables.put(holder.dynVar, holder.value);
    }

}
