/*
 * Writes a debug line, then passes fetched metadata to the sync manager's applyIfNewer, then runs
 * the completion callback. The task carries everything that call takes: the config node, the prior
 * results, the config source, the raw set of forced variants and the session filter state. All of
 * these are fixed at construction.
 */
package com.apptimize;

import java.util.Set;

class MetaDataApplyTask extends Task {

    final SyncManager syncManager;
    final ConfigNode metaData;
    final ResultsV3 resultsV3;
    final ConfigSource metaMetaData;
    final Set variantsForced;
    final SessionState filterState;
    final Task completionCallback;

    MetaDataApplyTask(SyncManager syncManager, ConfigNode metaData, ResultsV3 resultsV3, ConfigSource metaMetaData, Set variantsForced, SessionState filterState, Task completionCallback) {
        this.syncManager = syncManager;
        this.metaData = metaData;
        this.resultsV3 = resultsV3;
        this.metaMetaData = metaMetaData;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    private static final String logMessage = decode("");

    // Strips the XOR obfuscation from an embedded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // XORs each character with a key selected by index modulo 5 and returns the interned
        // string.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        Logger.debug(SyncManager.TAG, logMessage);
        // The five captured values go to applyIfNewer in the order they were passed to the
        // constructor. The set is raw, so its element type is not checked here.
        syncManager.applyIfNewer(metaData, resultsV3, metaMetaData, variantsForced, filterState);

        // No result from applyIfNewer is checked, so the callback runs whatever the apply did.
        // Unlike MetaDataUpdateTask, this task does not check the callback for null.
        completionCallback.run();
    }

}
