package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Provider for a lazy-initializing database.
  */
final class LazyDatabaseProvider implements DatabaseHolder {

    final Context context;
    final DbType dbType;
    final ThreadPoolExecutor executor;

    private DatabaseHelper database;

    /**
     * Create a new lazy database provider.
     * @param context context used by helpers
     * @param executor executor passed to the database helper
     */
    LazyDatabaseProvider(Context context, DbType dbType, ThreadPoolExecutor executor) {
        super();
        this.context = context;
        this.dbType = dbType;
        this.executor = executor;
    }

    /**
     * Gets the database, initializing it if it is not present.
     * @return database
     */
    @Override
    public synchronized DatabaseHelper get() {
        if (this.database == null) {
            this.database = new DatabaseHelper(this.context, this.dbType, this.executor);
        }
        return this.database;
    }

}
