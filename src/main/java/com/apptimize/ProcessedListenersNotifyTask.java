/*
 * Records a trace entry, then tells the listeners in a list that experiments were processed. The
 * list is the raw one given at construction and is cast during iteration. A build flag limits the
 * loop to the first listener.
 */
package com.apptimize;

import java.util.List;

class ProcessedListenersNotifyTask extends Task {

    final List onExperimentsProcessedListenersCopy;
    final Store store;

    ProcessedListenersNotifyTask(Store store, List onExperimentsProcessedListenersCopy) {
        this.store = store;
        this.onExperimentsProcessedListenersCopy = onExperimentsProcessedListenersCopy;
    }

    private static final String traceName = decode("");

    // Strips the XOR obfuscation from an embedded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Picks one of five XOR keys per character from index modulo 5 and returns the interned
        // result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        boolean flag = BuildFlags.flag;
        Console.trace(traceName);
        // Because the cast is unchecked, an element of another type fails with ClassCastException
        // when it is reached, not when the task is built. An empty list only writes the trace.
        for (Apptimize.OnExperimentsProcessedListener listener : (List<Apptimize.OnExperimentsProcessedListener>) onExperimentsProcessedListenersCopy) {
            listener.onExperimentsProcessed();
            // With the flag set, the loop returns after the first listener, so the rest are not
            // called.
            if (flag) {
                return;
            }
        }
    }

}
