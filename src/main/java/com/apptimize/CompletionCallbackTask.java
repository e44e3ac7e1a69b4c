/*
 * Runs a wrapped completion task after writing a debug line under the sync manager's tag, so a
 * callback passed along the sync flow runs as a task of its own. The sync manager reference is
 * stored but run never reads it.
 */
package com.apptimize;

class CompletionCallbackTask extends Task {

    final SyncManager syncManager;
    final Task completionCallback;

    CompletionCallbackTask(SyncManager syncManager, Task completionCallback) {
        this.syncManager = syncManager;
        this.completionCallback = completionCallback;
    }

    private static final String logMessage = decode("");

    // Strips the XOR obfuscation from an embedded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with one of five keys chosen by its index modulo 5; index 7, for
        // example, takes the key from case 2. The result is interned, so equal constants share one
        // instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        Logger.debug(SyncManager.TAG, logMessage);
        // The callback runs on the same thread, right after the log line. There is no null check,
        // so the callback must be non-null.
        completionCallback.run();
    }

}
