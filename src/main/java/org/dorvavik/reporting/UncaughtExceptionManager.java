/*
 * Installed by the start as the default handler for uncaught exceptions: it logs each one and
 * keeps the last, which an issue report can attach.
 */
package org.dorvavik.reporting;

import org.dorvavik.utilities.system.SystemUtils;

public class UncaughtExceptionManager implements Thread.UncaughtExceptionHandler {

    private volatile ExceptionWithTimeOfOccurrence lastException;

    /**
     * @return the installed manager, or null when another or no default handler is installed
     */
    public static UncaughtExceptionManager getDefaultExceptionHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        return handler instanceof UncaughtExceptionManager ? (UncaughtExceptionManager) handler : null;
    }

    /**
     * @return the last uncaught exception, or null when none occurred
     */
    public ExceptionWithTimeOfOccurrence getLastException() {
        return lastException;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        lastException = new ExceptionWithTimeOfOccurrence(throwable);
        SystemUtils.printStackTrace(throwable, true);
    }
}
