/*
 * Implements ImageLoadListener so it can sit in the ConfigStore's preprocessing chain, and fetch
 * and fetchStrict behave the same.
 */
package com.apptimize;

/**
 * Meta-data preprocessor of the ConfigStore: a config without experiment meta data (nothing to take settings
 * from) puts the ConfigStore back to its defaults before it applies.
 */
final class MetaDataResetPreprocessor implements ImageLoadListener {
    final ConfigStore configStore;

    MetaDataResetPreprocessor(ConfigStore configStore) {
        this.configStore = configStore;
    }

    @Override
    public void fetch(ConfigNode config, Task done) {
        fetchStrict(config, done);
    }

    @Override
    public void fetchStrict(ConfigNode config, Task done) {
        // Any config that is not an ExperimentAssignment, null included, resets the ConfigStore,
        // and done then always runs on the calling thread.
        if (!(config instanceof ExperimentAssignment)) {
            configStore.reset();
        }
        done.run();
    }
}
