/*
 * Flushes the persister only when the config's hub reports it is enabled at run time. Otherwise
 * the task does nothing.
 */
package com.apptimize;

final class PersisterFlushTask extends Task {

    final Config env;
    final Persister persister;

    PersisterFlushTask(Config env, Persister persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getHub().isEnabled()) {
            persister.flush();
        }
    }

}
