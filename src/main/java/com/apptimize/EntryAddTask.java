/*
 * Adds an entry built by an event builder through the entry store manager when the hub is enabled.
 * Otherwise it puts the same builder and target store on the owner's fallback queue under a fixed
 * key. A build flag decides whether an enabled add also reaches the fallback queue.
 */
package com.apptimize;

class EntryAddTask extends Task {

    final EntryStoreManager manager;
    final AbstractEventBuilder entryToAddBuilder;
    final EntryStore entryStoreFlushing;

    EntryAddTask(EntryStoreManager manager, AbstractEventBuilder entryToAddBuilder, EntryStore entryStoreFlushing) {
        this.manager = manager;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    private static final String storeKey = decode("");

    // Strips the XOR obfuscation from an embedded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Uses the same five-way key rotation on index modulo 5, then interns the result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The hub state is checked when the task runs, not when it is built, so changes made in
        // between decide which path is taken.
        if (manager.owner.env.getHub().isEnabled()) {
            // On every enabled path, ensureStarted is called before addEntry.
            manager.ensureStarted();

            manager.addEntry(entryToAddBuilder, entryStoreFlushing);
            // With the build flag clear, the task stops after the add. With the flag set, control
            // falls through and the same entry is also enqueued on the fallback queue.
            if (!BuildFlags.flag) {
                return;
            }
        }
        manager.owner.fallbackQueue.enqueue(storeKey, entryToAddBuilder, entryStoreFlushing);
    }

}
