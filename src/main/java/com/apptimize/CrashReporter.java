/*
 * install remembers the current default handler and puts this one in its place. On an uncaught
 * exception, the exception's class name and stack text are logged. The exception is then passed to
 * the previous handler, even if logging throws.
 */
package com.apptimize;

/** Reports an uncaught exception of the app to the event log, which keeps it on disk for the next upload. */
final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final EventLog log;
    private Thread.UncaughtExceptionHandler previous;

    CrashReporter(EventLog log) {
        this.log = log;
    }

    void install() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            log.report(new CrashPayload(this, throwable.getClass().getName(), Logger.stackTraceToString(throwable)));
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
