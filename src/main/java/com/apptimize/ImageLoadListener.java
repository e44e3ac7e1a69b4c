package com.apptimize;

/** A meta-data preprocessor: readies what a config needs (downloads) before it applies, then runs the task. */
interface ImageLoadListener {
    /** Readies the config's needs, fetching what is missing; runs done when finished. */
    void fetch(ConfigNode config, Task done);

    /** The fallback at start: readies the config from what is already stored; runs done when finished. */
    void fetchStrict(ConfigNode config, Task done);
}
