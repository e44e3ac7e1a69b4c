/*
 * Evaluates feature flag definitions in order, caches the results and pushes them to a remote
 * proxy. Each definition sees the session state plus the flags already computed in the same pass,
 * so later definitions can depend on earlier ones. The results replace the cache. Values that a
 * definition marks for override become the override set read by the next evaluation. A checksum
 * over both maps goes with each proxy call; pause and resume are delegated to a LifecycleBinding,
 * which also routes updates to a FlagUpdateHandler.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class FeatureFlagManager implements SyncComponent {

    static final String TAG;

    private LifecycleBinding configStore;

    FlagOverrides overrides = new FlagOverrides();
    private Map<String, Boolean> cachedFlags = new HashMap();
    /**
     * Stays null if proxy setup threw; every use checks for null first.
     */
    private ProxyInstance remoteSync;
    private static final String[] keyNames = new String[]{"".intern(), "".intern(), "".intern(),
            "".intern(), "".intern()};

    public FeatureFlagManager(TaskExecutor executor, Config config) {
        this.configStore = new LifecycleBinding(this, executor, config);
        this.configStore.addHandler(LifecycleBinding.UPDATE, new FlagUpdateHandler(this));

        try {
            // Registers two method keys on a proxy built over the config's hub. A missing method
            // is logged and leaves remoteSync null, so syncing is skipped from then on.
            this.remoteSync = (new ProxyBuilder(this)).register(keyNames[3], FeatureFlagManager.class.getDeclaredMethod("", Map.class)).register(keyNames[2], FeatureFlagManager.class.getDeclaredMethod("", Map.class)).build(config.getHub());
        } catch (NoSuchMethodException e) {
            Logger.errorForcedWithThrowable(TAG, keyNames[1], e);
        }

        // Resumes the binding during construction, so the manager starts out active without a
        // separate call.
        this.onResume();
    }

    @Override
    public long checksum() {
        // Adler32 over the cached flags first and then the overrides; swapping the order changes
        // the value.
        Adler32 checksum = new Adler32();
        ChecksumUtils.update(checksum, ChecksumUtils.toBytes(this.cachedFlags));
        ChecksumUtils.update(checksum, ChecksumUtils.toBytes(this.overrides.toMap()));
        return checksum.getValue();
    }

    @Override
    public void onPause() {
        this.configStore.pause();
    }

    @Override
    public void sync() {
        if (this.remoteSync != null) this.remoteSync.syncChecksum(this.checksum());
    }

    @Override
    public void onResume() {
        this.configStore.resume();
    }

    public void evaluate(List<FeatureFlag> definitions, SessionState state) {
        boolean stop = BuildFlags.enabled;
        // The overrides are read once before the loop, so values persisted by this pass take
        // effect only on the next evaluate call.
        Map currentOverrides = this.overrides.toMap();
        HashMap results = new HashMap();
        HashMap persisted = new HashMap();
        Iterator<FeatureFlag> iterator = definitions.iterator();

        do {
            if (!iterator.hasNext()) {
                break;
            }

            FeatureFlag definition = iterator.next();
            // Passing results lets a definition read flags computed earlier in the list; if two
            // definitions share a name, the later one wins.
            Boolean value = definition.evaluate(state.withFlags(results), currentOverrides);
            results.put(definition.getName(), value);
            if (definition.shouldOverride(value)) {
                persisted.put(definition.getName(), value);
            }
        } while (!stop);

        // The cache is updated before the overrides, so the checksum sent by cacheAndSend covers
        // the new flags with the previous overrides.
        this.cacheAndSend(results);
        this.applyOverrides(persisted);
    }

    private void cacheAndSend(Map<String, Boolean> flags) {
        // Copies the caller's map before wrapping it, so later changes to that map don't reach the
        // cache.
        this.cachedFlags = Collections.unmodifiableMap(new HashMap(flags));
        if (this.remoteSync != null) this.remoteSync.call(keyNames[0], this.checksum(), new Object[]{flags});
    }

    private void applyOverrides(Map<String, Boolean> flags) {
        this.overrides = new FlagOverrides(flags);
        if (this.remoteSync != null) this.remoteSync.call(keyNames[4], this.checksum(), flags);
    }

    public Map<String, Boolean> getFlags() {
        // Returns a fresh unmodifiable copy, which stays stable across later evaluations.
        return Collections.unmodifiableMap(new HashMap(this.cachedFlags));
    }

    static {
        TAG = FeatureFlagManager.class.getSimpleName();
    }
}
