/*
 * Tells one enrollment listener that the user was enrolled in a test, after recording a trace
 * entry. The listener and the test info are fixed when the task is built. The store field is kept
 * but run never reads it.
 */
package com.apptimize;

class EnrollNotifyTask extends Task {

    final Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy;
    final ApptimizeTestInfo testInfo;
    final Store store;

    EnrollNotifyTask(Store store, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy, ApptimizeTestInfo testInfo) {
        this.store = store;
        this.onTestEnrollmentChangedListenerCopy = onTestEnrollmentChangedListenerCopy;
        this.testInfo = testInfo;
    }

    private static final String traceName = decode("");

    // Strips the XOR obfuscation from an embedded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with a key picked by its position modulo 5, and the interned
        // result is returned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The trace is written before the callback, so it is recorded even if the listener throws.
        Console.trace(traceName);
        onTestEnrollmentChangedListenerCopy.onEnrolledInTest(testInfo);
    }

}
