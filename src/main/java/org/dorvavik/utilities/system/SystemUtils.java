/*
 * Access to the system the program runs on: logging of exceptions and a summary of the system for
 * reports.
 */
package org.dorvavik.utilities.system;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class SystemUtils {

    private static final Logger LOGGER = Logger.getLogger(SystemUtils.class.getName());

    private SystemUtils() {
    }

    /**
     * Logs the throwable with its stack trace, as an error when severe is set, else as a warning.
     */
    public static void printStackTrace(Throwable throwable, boolean severe) {
        LOGGER.log(severe ? Level.SEVERE : Level.WARNING, throwable.toString(), throwable);
    }

    /**
     * @return operating system, Java and memory of this system, one labelled line each
     */
    public static String getSystemSummary() {
        Runtime runtime = Runtime.getRuntime();
        return "*Operating system:* " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")\n"
                + "*Java:* " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                + "*Processors:* " + runtime.availableProcessors() + "\n"
                + "*Memory:* " + runtime.totalMemory() / (1024 * 1024) + " MB allocated of " + runtime.maxMemory() / (1024 * 1024) + " MB\n";
    }
}
