/*
 * Tells one enrollment listener that the user left a test, after writing a trace entry. It passes
 * the test info and the unenrollment reason given at construction. It matches the enroll
 * notification but calls the unenrolled method and adds the reason. The store field is kept but
 * run never reads it.
 */
package com.apptimize;

class UnenrollNotifyTask extends Task {

    final Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;
    final Store store;

    UnenrollNotifyTask(Store store, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.store = store;
        this.onTestEnrollmentChangedListenerCopy = onTestEnrollmentChangedListenerCopy;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    private static final String traceName = decode("");

    // Strips the XOR obfuscation from an embedded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key for each character is chosen by its index modulo 5; the XORed characters are
        // interned as one string.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The trace comes first, so it is written even if the listener throws.
        Console.trace(traceName);
        onTestEnrollmentChangedListenerCopy.onUnenrolledInTest(testInfo, reason);
    }

}
